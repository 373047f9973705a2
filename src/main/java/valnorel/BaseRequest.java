package valnorel;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A request to the licence server about one purchase. The reply's status ("OK", "lock") goes to
 * onSuccess; its error, or a failed exchange, goes to onFailure.
 */
public abstract class BaseRequest {

  private final PurchaseInfo purchaseInfo;

  protected BaseRequest(PurchaseInfo purchaseInfo) {
    this.purchaseInfo = purchaseInfo;
  }

  public abstract Map<String, String> getParams();

  protected abstract Call<OrderLockResponse> createCall();

  /**
   * The request's own parameters, plus the purchase they are about.
   */
  protected Map<String, String> buildParams() {
    Map<String, String> params = new HashMap<>(getParams());
    params.put("sku", purchaseInfo.getSku());
    params.put("purchase_token", purchaseInfo.getPurchaseToken());
    return params;
  }

  public void execute(final OemResponseHandler.OemResponseListener listener) {
    createCall().enqueue(new Callback<OrderLockResponse>() {
      @Override
      public void onResponse(Call<OrderLockResponse> call, Response<OrderLockResponse> response) {
        OrderLockResponse body = response.body();
        if (!response.isSuccessful() || body == null) {
          listener.onFailure("Connection error");
        } else if (!TextUtils.isEmpty(body.getError()) || TextUtils.isEmpty(body.getStatus())) {
          listener.onFailure(TextUtils.isEmpty(body.getError()) ? "Empty reply" : body.getError());
        } else {
          listener.onSuccess(body.getStatus());
        }
      }

      @Override
      public void onFailure(Call<OrderLockResponse> call, Throwable t) {
        listener.onFailure("Connection error");
      }
    });
  }
}
