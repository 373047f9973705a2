/*
 * Three POST endpoints under the configured base URL. Java crash and log reports are sent as a
 * plain string body, and a native crash as multipart with the dump part plus a "report" text part.
 * Each reply is read as a string.
 */
package valnorel;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The report server. Its base URL is a config setting.
 */
public interface RestApi {

    @POST("reports/java_crash")
    Call<String> sendJavaCrash(@Body String report);

    @POST("reports/log")
    Call<String> sendLog(@Body String report);

    @Multipart
    @POST("reports/native_crash")
    Call<String> sendNativeCrash(@Part MultipartBody.Part dumpFile, @Part("report") RequestBody report);
}
