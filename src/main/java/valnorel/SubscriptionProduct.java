/*
 * Base for subscription products, handling the work that follows a store purchase. start
 * acknowledges the purchase, then sends an InAppVerifyRequest whose callback records whether
 * verification hit an error and reports success or failure to the PurchaseListener. checkOem also
 * acknowledges first, then sends a SubscriptionCheckRequest whose callback locks or unlocks the
 * product status. Acknowledge results are only logged, and only when debug flags are on, so a
 * failed acknowledge does not stop either path.
 */
package valnorel;

import android.content.Context;

import org.json.JSONObject;

public abstract class SubscriptionProduct extends Product {
    @Override
    public void start(PurchaseInfo purchaseInfo, PurchaseListener purchaseListener) {
        acknowledge(purchaseInfo);
        InAppVerifyRequest inAppRequest = new InAppVerifyRequest(purchaseInfo, new InAppVerifyCallback(purchaseInfo, purchaseListener));
        inAppRequest.send();
    }

    @Override
    public void checkOem(PurchaseInfo purchaseInfo) {
        acknowledge(purchaseInfo);
        checkSubscriptionStatus();
    }

    /**
     * Returns the trial-period text that ProductHelper gives for this SKU.
     */
    public String getPriceLabel(Context context) {
        return ProductHelper.getTrialPeriod(context, getSku());
    }

    public abstract Price getMonthlyPriceInfo(Context context);

    private void acknowledge(PurchaseInfo purchaseInfo) {
        acknowledge(purchaseInfo, new AcknowledgeCallback() {
            @Override
            public void onAcknowledged() {
                if (DebugFlags.isEnabled()) {
                    Logger.log("SubscriptionProduct", "onSuccessfulAcknowledge");
                }
            }

            @Override
            public void onAcknowledgeFailed() {
                if (DebugFlags.isEnabled()) {
                    Logger.log("SubscriptionProduct", "onFailedAcknowledge");
                }
            }
        });
    }

    public void checkSubscriptionStatus() {

        SubscriptionCheckRequest subscriptionCheckRequest = new SubscriptionCheckRequest(new SubscriptionCheckCallback());
        subscriptionCheckRequest.send();
    }

    class InAppVerifyCallback implements OemRequest.Listener {
        private final PurchaseInfo purchaseInfo;
        private final PurchaseListener listener;

        InAppVerifyCallback(PurchaseInfo purchaseInfo, PurchaseListener listener) {
            this.purchaseInfo = purchaseInfo;
            this.listener = listener;
        }

        @Override
        public void onValid(JSONObject jsonObject) {

            Logger.log("SubscriptionProduct", "InAppVerifyCallback : onValid ");
            // Only onError sets the verify-failed flag, and a definite not-valid answer clears it.
            // The flag therefore marks a check that failed, not a purchase that was rejected.
            setVerifyFailed(false);
            listener.onSuccess();
        }

        @Override
        public void onNotValid() {

            Logger.log("SubscriptionProduct", "InAppVerifyCallback : onNotValid ");
            setVerifyFailed(false);
            listener.onFailed();

        }

        @Override
        public void onError() {


            Logger.log("SubscriptionProduct", "InAppVerifyCallback : onFailed ");
            setVerifyFailed(true);
            listener.onFailed();
        }
    }

    class SubscriptionCheckCallback implements OemRequest.Listener {


        private SubscriptionCheckCallback() {
        }

        @Override
        public void onValid(JSONObject jsonObject) {
            Logger.log("SubscriptionProduct", "CheckSubscriptionCallback : onValid ");
            // Unlocking happens only from the locked state, so a valid answer for a product that
            // is already unlocked changes nothing.
            if (getStatus().isLocked()) {
                getStatus().unlock();
            }
        }

        @Override
        public void onNotValid() {
            Logger.log("SubscriptionProduct", "CheckSubscriptionCallback : onNotValid ");
            getStatus().lock();
        }

        /**
         * Errors leave the status as it was, neither locking nor unlocking.
         */
        @Override
        public void onError() {
            Logger.log("SubscriptionProduct", "CheckSubscriptionCallback : onFailed ");
        }
    }

}
