/*
 * Builds the purchase verification call. The constructor hands the purchase to BaseRequest and has
 * the app component inject api. getParams supplies the form fields, and createCall sends
 * buildParams() through api.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import retrofit2.Call;

/**
 * Asks the licence server to verify a purchase: its signed JSON and signature, with the developer
 * payload fetched for it.
 */
public class OemVerifyRequest extends BaseRequest {

  @Inject
  RestApi2 api;
  private final PurchaseInfo purchaseInfo;
  private final String developerPayload;

  public OemVerifyRequest(PurchaseInfo purchaseInfo, String developerPayload) {
    super(purchaseInfo);
    this.purchaseInfo = purchaseInfo;
    this.developerPayload = developerPayload;
    // Injection has to happen here, before createCall runs, because createCall uses api.
    ValnorelApp.getInstance().getAppComponent().inject(this);
  }

  @Override
  public Map<String, String> getParams() {
    Map<String, String> params = new HashMap<>();
    // The payload is sent exactly as the caller gave it. The remaining fields come from the
    // purchase and the app.
    params.put("developer_payload", developerPayload);
    params.put("signed_data", purchaseInfo.getOriginalJson());
    params.put("signature", purchaseInfo.getSignature());
    params.put("package_name", AppInfo.getPackageName());
    return params;
  }

  @Override
  protected Call<OrderLockResponse> createCall() {
    return api.verifyPurchase(buildParams());
  }
}
