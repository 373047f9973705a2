/*
 * Server verification request for one purchase. It posts to in_app_subscription_verify.php and
 * adds the purchase SKU, purchase token, app package name and device maker and model to the base
 * parameters that OemRequest builds.
 */
package valnorel;

import android.content.Context;
import android.os.Build;

import com.valnorel.android.phone.ValnorelApp;

import java.util.Map;

public final class InAppVerifyRequest extends OemRequest {

  private final PurchaseInfo purchase;

  public InAppVerifyRequest(PurchaseInfo purchase, Listener listener) {
    super(listener);
    this.purchase = purchase;
  }

  @Override
  protected Map<String, String> addParams(Map<String, String> params) {
    Context appContext = ValnorelApp.getInstance().getApplicationContext();
    // The SKU is sent under the subscription_id key, whatever the product type.
    params.put("subscription_id", purchase.getSku());
    params.put("token", purchase.getPurchaseToken());
    params.put("package_name", appContext.getPackageName());
    params.put("manufacturer", Build.MANUFACTURER);
    params.put("model", Build.MODEL);
    return params;
  }

  @Override
  protected String getUrl() {
    return "in_app_subscription_verify.php";
  }
}
