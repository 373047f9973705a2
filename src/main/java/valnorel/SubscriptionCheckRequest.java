/*
 * Subscription check that posts only the base OemRequest parameters to check_subscription.php,
 * since addParams returns the map unchanged.
 */
package valnorel;

import java.util.Map;

public final class SubscriptionCheckRequest extends OemRequest {

  public SubscriptionCheckRequest(Listener listener) {
    super(listener);
  }

  @Override
  protected String getUrl() {
    return "check_subscription.php";
  }

  @Override
  protected Map<String, String> addParams(Map<String, String> params) {
    return params;
  }
}
