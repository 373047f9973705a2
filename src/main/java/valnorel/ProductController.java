/*
 * Two switches that SubscriptionStatus calls with true or false on status changes;
 * PushProductController implements them.
 */
package valnorel;

public interface ProductController {
    void setPushEnabled(boolean shouldEnable);

    void setPremiumEnabled(boolean shouldEnable);
}
