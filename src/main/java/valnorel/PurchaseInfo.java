package valnorel;

/**
 * A purchase as the billing code checks it, whatever the store it came from.
 */
public interface PurchaseInfo {
    String getSku();

    String getPurchaseToken();

    String getOrderId();

    String getOriginalJson();

    String getSignature();

    /**
     * 2 means pending, which never counts as a valid purchase.
     */
    int getPurchaseState();

    boolean isAcknowledged();
}
