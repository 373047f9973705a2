/*
 * Keeps one product's status, which is not valid, valid or locked, persisted as an int in the app
 * preferences under the subclass's store key. Each setter persists the new value, runs the
 * matching abstract hook, then broadcasts an update through ProductUpdatedReceiver. cachedStatus
 * holds the status from before the current change until that broadcast, so the hooks can compare
 * old and new states through the was methods.
 */
package valnorel;

import com.valnorel.android.billing.v3.product.ProductUpdatedReceiver;
import com.valnorel.android.phone.ValnorelApp;

public abstract class ProductStatus {

    private static final int STATUS_VALID = 2;
    private static final int STATUS_NOT_VALID = 1;
    private static final int STATUS_LOCKED = 3;

    private final ProductController controller;
    private int status;
    /**
     * Status as of construction or the last notifyChanged. During a hook it still holds the
     * previous value, because saveStatus updates only status.
     */
    private int cachedStatus;

    /**
     * getStoreKey is called here, before any subclass constructor body runs, so implementations
     * must return a value that needs no subclass fields.
     */
    public ProductStatus(final ProductController controller) {
        this.controller = controller;

        // Restores the stored status, falling back to not valid.
        try {
            PreferenceValue<Integer> store = new PreferenceValue<>(ValnorelApp.getInstance().getPrefs(), getStoreKey());
            status = (Integer) store.getValue(STATUS_NOT_VALID);
        } catch (PreferenceException e) {
            status = STATUS_NOT_VALID;
        } finally {
            cachedStatus = status;
        }
    }

    protected abstract String getStoreKey();

    protected ProductController getController() {
        return controller;
    }

    public boolean isValid() {
        return status == STATUS_VALID;
    }

    public boolean isLocked() {
        return status == STATUS_LOCKED;
    }

    public boolean isNotValid() {
        return status == STATUS_NOT_VALID;
    }

    public void setNotValid() {
        if (DebugFlags.isEnabled()) {
            Logger.log("ProductStatus", "setNotValid - current status : " + this);
        }
        // A locked status stays locked and no hook or broadcast runs; among these setters, only
        // unlock moves a status out of locked.
        if (status == STATUS_LOCKED) {
            return;
        }
        saveStatus(STATUS_NOT_VALID);
        onNotValid();
        notifyChanged();
    }

    public void setValid() {
        if (DebugFlags.isEnabled()) {
            Logger.log("ProductStatus", "setValid - current status : " + this);
        }
        if (status == STATUS_LOCKED) {
            return;
        }
        setValidInternal();
        notifyChanged();
    }

    /**
     * Applies from any status, including not valid, because lock has no check.
     */
    public void lock() {
        if (DebugFlags.isEnabled()) {
            Logger.log("ProductStatus", "lock - current status : " + this);
        }
        saveStatus(STATUS_LOCKED);
        onLocked();
        notifyChanged();
    }

    /**
     * Moves to valid from any status, not only from locked; the hook sees the previous status
     * through cachedStatus.
     */
    public void unlock() {
        if (DebugFlags.isEnabled()) {
            Logger.log("ProductStatus", "unlock - current status : " + this);
        }
        setValidInternal();
        notifyChanged();
    }

    boolean wasNotValid() {
        return cachedStatus == STATUS_NOT_VALID;
    }

    boolean wasValid() {
        return cachedStatus == STATUS_VALID;
    }

    boolean wasValidOrNotValid() {
        return cachedStatus == STATUS_VALID || cachedStatus == STATUS_NOT_VALID;
    }

    protected abstract void onValidated();

    protected abstract void onNotValid();

    protected abstract void onLocked();

    private void notifyChanged() {
        ProductUpdatedReceiver.sendUpdateBroadcast();
        // The broadcast goes out first, then cachedStatus catches up, so the was methods report
        // the previous state only up to this point.
        cachedStatus = status;
    }

    @Override
    public String toString() {
        if (status == STATUS_LOCKED) {
            return "LOCKED";
        } else if (status == STATUS_NOT_VALID) {
            return "NOT VALID";
        } else if (status == STATUS_VALID) {
            return "VALID";
        } else {
            return "Unknown status";
        }
    }

    private void setValidInternal() {
        saveStatus(STATUS_VALID);
        onValidated();
    }

    /**
     * Writing the same status again is skipped, but the caller's hook and broadcast still run.
     */
    private void saveStatus(int newStatus) {
        if (status == newStatus) {
            return;
        }
        // The preference is written before the field changes, so on PreferenceException the
        // in-memory status stays as it was.
        try {
            PreferenceValue<Integer> store = new PreferenceValue<>(ValnorelApp.getInstance().getPrefs(), getStoreKey());

            store.setValue(newStatus);
            status = newStatus;

        } catch (PreferenceException e) {
            return;
        }
    }
}
