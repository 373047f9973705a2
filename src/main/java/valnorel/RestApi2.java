package valnorel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The vendor's licence server: purchase verification, subscription checks, order locks and the
 * developer payload. Paths are relative to the server address in config 2410.
 */
public interface RestApi2 {

    @FormUrlEncoded
    @POST
    Call<String> post(@Url String url, @FieldMap Map<String, String> params);

    @GET("developer_payload.php")
    Call<DeveloperPayloadResponse> getDeveloperPayload();

    @FormUrlEncoded
    @POST("order_lock.php")
    Call<OrderLockResponse> getOrderLock(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("in_app_verify.php")
    Call<OrderLockResponse> verifyPurchase(@FieldMap Map<String, String> params);
}
