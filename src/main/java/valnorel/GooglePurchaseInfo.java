/*
 * Adapts a billing library Purchase to the app's PurchaseInfo interface; every getter except
 * getSku passes the call straight to the wrapped purchase.
 */
package valnorel;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * A Google Play purchase. Its SKU is the first one the purchase lists.
 */
public class GooglePurchaseInfo implements PurchaseInfo {

    private final Purchase purchase;

    public GooglePurchaseInfo(Purchase purchase) {
        this.purchase = purchase;
    }

    /**
     * Returns null for a null list.
     */
    public static List<PurchaseInfo> map(List<Purchase> purchases) {
        // A null list stays null rather than becoming empty; otherwise each purchase is wrapped,
        // keeping its order.
        if (purchases == null) {
            return null;
        }
        List<PurchaseInfo> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            result.add(new GooglePurchaseInfo(purchase));
        }
        return result;
    }

    @Override
    public String getSku() {
        List<String> skus = purchase.getSkus();
        // A purchase listing no SKUs yields an empty string instead of failing on get(0).
        return skus.isEmpty() ? "" : skus.get(0);
    }

    @Override
    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    @Override
    public String getOrderId() {
        return purchase.getOrderId();
    }

    @Override
    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    @Override
    public String getSignature() {
        return purchase.getSignature();
    }

    @Override
    public int getPurchaseState() {
        return purchase.getPurchaseState();
    }

    @Override
    public boolean isAcknowledged() {
        return purchase.isAcknowledged();
    }
}
