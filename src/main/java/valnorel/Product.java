/*
 * Defines the abstract base for purchasable items keyed by a sku string. Subclasses supply the
 * sku, resource ids, price, status, controller and store key. This class acknowledges purchases,
 * starts the billing purchase flow and keeps a per-product verify-failed flag in the app
 * preferences. launchPurchaseFlow asks ProductCache for the SkuDetails of one PurchaseType, picks
 * the entry for getSku() and hands it to LocalBillingManager, whose callback notifies an optional
 * PurchaseFlowListener. Equality and toString depend only on the sku.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

public abstract class Product {

    /**
     * Optional; while it is null, a launched purchase flow only logs the purchased analytics
     * event.
     */
    private PurchaseFlowListener flowListener;

    public String getLabel(Context context) {
        return context.getString(R.string.label_purchase);
    }

    public abstract Price getPrice(Context context);

    public String getTitle(Context context) {
        return context.getString(getTitleRes());
    }

    public String getDescription(Context context) {
        return context.getString(getDescriptionRes());
    }

    /**
     * Reads the status object from getStatus, which a subclass such as PushMonthlyProduct builds
     * fresh on each call, so the result reflects the stored status.
     */
    public boolean isValid2() {
        return getStatus().isValid();
    }

    public abstract ProductController getController();

    protected abstract int getTitleRes();

    protected abstract int getDescriptionRes();

    public abstract String getSku();

    @Override
    public boolean equals(Object obj) {
        // Equality compares skus only; a null argument or a non-Product argument is unequal.
        if (!(obj instanceof Product)) {
            return false;
        }
        String otherSku = ((Product) obj).getSku();
        return getSku().equals(otherSku);
    }

    @Override
    public String toString() {
        return getSku();
    }

    public abstract ProductStatus getStatus();

    public abstract void start(PurchaseInfo purchaseInfo, final PurchaseListener purchaseListener);

    public abstract void checkOem(final PurchaseInfo purchaseInfo);

    /**
     * Both callbacks default to doing nothing, so an implementer can override only the outcome it
     * needs.
     */
    public interface PurchaseListener {
        default void onSuccess() {

        }

        default void onFailed() {

        }
    }

    // Acknowledges the purchase with the billing client unless it already is.
    void acknowledge(final PurchaseInfo purchaseInfo, final AcknowledgeCallback acknowledgeCallback) {
        if (!purchaseInfo.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseInfo.getPurchaseToken())
                            .build();
            LocalBillingManager billingManager = LocalBillingManager.getInstance(ValnorelApp.getContext());
            BillingClient billingClient = billingManager.getBillingClient();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                            Logger.log("Product", "onAcknowledgePurchaseResponse responseCode: " + billingResult.getResponseCode());
                            Logger.log("Product", "onAcknowledgePurchaseResponse debugMessage: " + billingResult.getDebugMessage());
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                acknowledgeCallback.onAcknowledged();
                            } else {
                                acknowledgeCallback.onAcknowledgeFailed();
                            }
                        }
                    });
        } else {
            // An already acknowledged purchase reports success at once, on the calling thread,
            // without contacting the billing client.
            acknowledgeCallback.onAcknowledged();
        }
    }

    public void setFlowListener(PurchaseFlowListener listener) {
        this.flowListener = listener;
    }

    /**
     * Selects which sku list and which billing sku type ProductCache.loadSkuDetails queries.
     */
    public enum PurchaseType {
        ONE_TIME,
        SUBS_PUSH,
        SUBS_COMBO
    }

    public void launchPurchaseFlow(Activity activity, PurchaseType purchaseType) {
        // The lookup clears and refills ProductCache, and this callback runs only after an OK
        // billing reply. The map it receives may also hold skus of other purchase types that were
        // loaded earlier.
        ProductCache.getInstance().loadSkuDetails(activity, purchaseType, details -> {
            if (DebugFlags.isEnabled()) {
                Logger.log("Product", "Launch purchase flow SkuDetailsMap: " + details);
            }
            SkuDetails skuDetails = null;
            if (details != null) {
                skuDetails = details.get(getSku());
            }
            // A sku missing from the reply ends the flow with no toast and no analytics event.
            if (skuDetails == null) {
                if (DebugFlags.isEnabled()) {
                    Logger.log("Product", "Sku Details null");
                }
                return;
            }
            Logger.log("Product", "Launch purchase flow skuDetails: " + skuDetails.toString());
            // The clicked event is logged before the config 2408 check, so it is recorded even
            // when the flow stops at that check.
            ProductHelper.logClicked(activity, this);
            if (!ConfigFactory.getInstance().getBoolean(2408)) {
                if (DebugFlags.isEnabled()) {
                    Logger.log("Product", "Purchase flow started, but purchases are disabled");
                }
                return;
            }
            // skuDetails is reassigned above, so the lambda below needs this effectively final
            // copy.
            SkuDetails finalSkuDetails = skuDetails;
            // The response code that launchPurchaseFlow returns decides whether the toast is
            // shown. The callback, run by LocalBillingManager, notifies flowListener and then logs
            // the purchased event.
            if (LocalBillingManager.getInstance(activity).launchPurchaseFlow(activity, skuDetails, () -> {
                if (flowListener != null) {
                    flowListener.onPurchaseLaunched(this, finalSkuDetails);
                }
                ProductHelper.logPurchased(activity, this);
            }) != BillingClient.BillingResponseCode.OK) {
                ToastHelper.show("In-app billing not supported");
            }
        });
    }

    public interface PurchaseFlowListener {
        public void onPurchaseLaunched(Product product, SkuDetails skuDetails);
    }

    public interface AcknowledgeCallback {
        void onAcknowledged();

        void onAcknowledgeFailed();
    }

    /**
     * Reads a flag stored under getStoreKey with a default of false; a preference error is logged
     * and also reads as false.
     */
    public boolean isVerifyFailed() {
        try {
            PreferenceValue<Boolean> dataStore = getVerifyFailedStore();
            return (Boolean) dataStore.getValue(false);
        } catch (PreferenceException e) {
            Logger.log("Product", "Exception while trying to set failed to verify : " + e.getMessage());
        }
        return false;
    }

    void setVerifyFailed(boolean verifyFailed) {
        try {
            PreferenceValue<Boolean> dataStore = getVerifyFailedStore();
            dataStore.setValue(verifyFailed);
        } catch (PreferenceException e) {
            Logger.log("Product", "Exception while trying to set failed to verify : " + e.getMessage());
        }
    }

    /**
     * A new PreferenceValue is built for each read or write, so this object holds no preference
     * state.
     */
    private PreferenceValue<Boolean> getVerifyFailedStore() throws PreferenceException {
        return new PreferenceValue<>(ValnorelApp.getInstance().getPrefs(), getStoreKey());
    }

    protected abstract String getStoreKey();

}
