/*
 * Plain mutable holder whose setters store values without checks; the purchase message stays null
 * until it is set.
 */
package valnorel;

/**
 * Whether a proxy feature is on, and its purchase state.
 */
public class ProxyOptions {

    public enum Reason {
        NONE
    }

    private boolean enabled;
    private boolean purchased;
    private String purchaseMessage;
    /**
     * Starts as NONE, the only `Reason` constant, so the getter returns null only if a caller sets
     * null.
     */
    private Reason purchaseReason = Reason.NONE;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getPurchaseMessage() {
        return purchaseMessage;
    }

    public void setPurchaseMessage(String purchaseMessage) {
        this.purchaseMessage = purchaseMessage;
    }

    public Reason getPurchaseReason() {
        return purchaseReason;
    }

    public void setPurchaseReason(Reason purchaseReason) {
        this.purchaseReason = purchaseReason;
    }
}
