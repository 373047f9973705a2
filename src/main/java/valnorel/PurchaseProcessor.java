/*
 * Implements Product.start and Product.checkOem as chains of asynchronous requests. start fetches
 * a developer payload, acknowledges the purchase through Product.acknowledge, then sends an
 * OemVerifyRequest carrying that payload. A failure at any step sets the verify-failed flag and
 * calls onFailed; only a successful verification clears the flag and calls onSuccess. checkOem
 * looks up an order id saved under the purchase token and locks or unlocks the product status
 * based on an OrderLockRequest reply.
 */
package valnorel;

import android.text.TextUtils;

import com.valnorel.android.phone.ValnorelApp;

public abstract class PurchaseProcessor extends Product {

    @Override
    public void start(final PurchaseInfo purchaseInfo, final PurchaseListener purchaseListener) {
        DeveloperPayloadLoader loader = new DeveloperPayloadLoader();
        loader.requestPayload(new OemResponseHandler.OemResponseListener() {
            @Override
            public void onSuccess(final String payload) {
                acknowledge(purchaseInfo, new AcknowledgeCallback() {
                    @Override
                    public void onAcknowledged() {
                        // Verification runs only after acknowledgment succeeds, which includes a
                        // purchase that was already acknowledged.
                        verifyPurchase(purchaseInfo, purchaseListener, payload);
                    }

                    @Override
                    public void onAcknowledgeFailed() {
                        // A failed acknowledgment ends the chain before any verify request is
                        // sent.
                        setVerifyFailed(true);
                        purchaseListener.onFailed();
                    }
                });

            }

            @Override
            public void onFailure(final String error) {
                setVerifyFailed(true);
                purchaseListener.onFailed();
            }
        });
    }


    private void verifyPurchase(final PurchaseInfo purchaseInfo, final PurchaseListener purchaseListener, String developerPayload) {
        OemVerifyRequest request = new OemVerifyRequest(purchaseInfo, developerPayload);
        request.execute(new OemResponseHandler.OemResponseListener() {
            @Override
            public void onSuccess(final String s) {
                if (DebugFlags.isEnabled()) {
                    Logger.log("InAppPurchaseProduct", "verifyPurchase onSuccess " + s);
                }
                setVerifyFailed(false);
                purchaseListener.onSuccess();
            }

            @Override
            public void onFailure(final String s) {
                if (DebugFlags.isEnabled()) {
                    Logger.log("InAppPurchaseProduct", "verifyPurchase onFailed " + s);
                }
                setVerifyFailed(true);
                purchaseListener.onFailed();
            }
        });
    }

    @Override
    public void checkOem(final PurchaseInfo purchaseInfo) {
        String purchaseToken = purchaseInfo.getPurchaseToken();
        String sku = purchaseInfo.getSku();
        String orderId;
        try {
            // The order id is read from a preference whose key is the purchase token itself; a
            // missing entry yields the empty default.
            PreferenceValue<String> orderStore = new PreferenceValue<>(ValnorelApp.getInstance().getPrefs(), purchaseToken);
            orderId = (String) orderStore.getValue("");
        } catch (PreferenceException e) {
            Logger.log("InAppPurchaseProduct", e.getMessage());
            return;
        }
        if (DebugFlags.isEnabled()) {
            Logger.log("InAppPurchaseProduct", "OemCheckPurchase orderId = " + orderId);
        }
        // With no stored order id, no lock request is sent and the status is left unchanged.
        if (TextUtils.isEmpty(orderId)) {
            return;
        }
        OrderLockRequest orderLockRequest = new OrderLockRequest(purchaseInfo, orderId);
        orderLockRequest.execute(new OemResponseHandler.OemResponseListener() {
            @Override
            public void onSuccess(final String s) {
                if (DebugFlags.isEnabled()) {
                    Logger.log("InAppPurchaseProduct", "OemCheckPurchase result = " + s);
                }
                // The reply is compared as exact text: "OK" unlocks only a locked status, "lock"
                // locks only a valid status, and any other reply changes nothing.
                if (s.equals("OK")) {
                    ProductStatus status = getStatus();
                    if (status.isLocked()) {
                        status.unlock();
                    }
                }
                if (s.equals("lock")) {
                    ProductStatus status = getStatus();
                    if (status.isValid()) {
                        status.lock();
                    }
                }
            }

            @Override
            public void onFailure(final String error) {
                Logger.log("InAppPurchaseProduct", "check onFailed " + error);
                // Only the exact error text "State not valid" leads to consuming the purchase, and
                // only while config boolean 2408 is true. The token and sku used are the ones read
                // at the start of checkOem.
                if (error.equals("State not valid")) {
                    if (ConfigFactory.getInstance().getBoolean(2408)) {
                        LocalBillingManager billingManager = LocalBillingManager.getInstance(ValnorelApp.getContext());
                        billingManager.consumePurchase(purchaseToken, sku);
                    }
                }
            }
        });
    }

}
