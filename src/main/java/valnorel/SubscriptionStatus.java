/*
 * Turns status changes of subscription products into controller calls, using the previous status
 * kept by ProductStatus so that only real transitions act.
 */
package valnorel;

public abstract class SubscriptionStatus extends ProductStatus {

    SubscriptionStatus(ProductController controller) {
        super(controller);
    }

    @Override
    protected void onValidated() {
        // True only when moving from not valid. Re-validating an already valid status or unlocking
        // from locked passes false, which PushProductController ignores, and skips markSubscribed.
        boolean justValidated = wasNotValid();
        getController().setPushEnabled(justValidated);
        if (justValidated) {
            SubscriptionManager.markSubscribed(getSku());
        }
    }

    @Override
    protected void onNotValid() {
        // True only when leaving valid, so a repeated setNotValid passes false.
        boolean justNotSubscribed = wasValid();
        getController().setPremiumEnabled(justNotSubscribed);
    }

    @Override
    protected void onLocked() {

    }

    protected abstract String getSku();
}
