/*
 * Builds an order-lock call. getParams supplies the order ID, package name and support_lock set to
 * true, and createCall passes BaseRequest's buildParams() to the injected api.getOrderLock.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit2.Call;

public class OrderLockRequest extends BaseRequest {

  @Inject
  RestApi2 api;
  private String orderId;

  public OrderLockRequest(PurchaseInfo purchaseInfo, String orderId) {
    super(purchaseInfo);
    this.orderId = orderId;
    // Injection runs after orderId is stored; createCall needs api set by then.
    ValnorelApp.getInstance().getAppComponent().inject(this);
  }

  @Override
  public Map<String, String> getParams() {
    Map<String, String> params = new HashMap<>();
    params.put("order_id", orderId);
    params.put("package_name", AppInfo.getPackageName());
    params.put("support_lock", "true");
    return params;
  }

  @Override
  protected Call<OrderLockResponse> createCall() {
    return api.getOrderLock(buildParams());
  }
}
