package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client (the 4.x API), which cannot be had here. It answers
 * as Play does for a user who has bought nothing: it connects, reports no purchases, no history
 * and no product details, a purchase flow ends BILLING_UNAVAILABLE, and consume or acknowledge end
 * ITEM_NOT_OWNED. Only a test's own call to addPurchase or addSkuDetails changes that. Listeners
 * are called on the main thread, as Play calls them.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Purchase> purchases = new ArrayList<>();
    private final List<String> purchaseTypes = new ArrayList<>();
    private final List<SkuDetails> skuDetails = new ArrayList<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test use only: the user owns this purchase of the given type from now on. */
    public synchronized void addPurchase(String skuType, Purchase purchase) {
        purchases.add(purchase);
        purchaseTypes.add(skuType);
    }

    /** Test use only: Play offers this product from now on. */
    public synchronized void addSkuDetails(SkuDetails details) {
        skuDetails.add(details);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public synchronized Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), ownedPurchases(skuType));
    }

    public synchronized void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : ownedPurchases(skuType)) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        }
        mainHandler.post(() -> historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public synchronized void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : skuDetails) {
            if (params.getSkusList().contains(details.getSku()) && params.getSkuType().equals(details.getType())) {
                found.add(details);
            }
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** No payment can be made here: the flow ends at once, and the listener hears the same. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        if (listener != null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result, null));
        }
        return result;
    }

    public synchronized void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int index = indexOf(params.getPurchaseToken());
        if (index >= 0) {
            purchases.remove(index);
            purchaseTypes.remove(index);
        }
        BillingResult result = new BillingResult(index >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(() -> consumeListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    public synchronized void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int index = indexOf(params.getPurchaseToken());
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (index >= 0) {
            Purchase purchase = purchases.get(index);
            try {
                JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                purchases.set(index, new Purchase(json.toString(), purchase.getSignature()));
                code = BillingResponseCode.OK;
            } catch (JSONException e) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    private List<Purchase> ownedPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (int i = 0; i < purchases.size(); i++) {
            if (purchaseTypes.get(i).equals(skuType)) {
                owned.add(purchases.get(i));
            }
        }
        return owned;
    }

    private int indexOf(String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }
}
