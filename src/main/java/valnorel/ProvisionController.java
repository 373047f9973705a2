package valnorel;

import android.app.Activity;

/**
 * Base of the provisioning flows: saves the provisioned account (AccountRecorder) and tells the
 * subclass, or shows why it could not.
 */
public abstract class ProvisionController implements AccountRecorder.RecordListener {
    protected final Activity activity;

    protected ProvisionController(Activity activity) {
        this.activity = activity;
    }

    protected abstract void showError(String errorMessage);

    protected abstract StoredAccount getAccount();

    protected abstract void onAccountCreated(StoredAccount account);

    protected void finishProvisioning() {
        StoredAccount account = getAccount();
        try {
            new AccountRecorder(account, activity, this, account.getCodecList()).record();
        } catch (AccountException e) {
            showError(e.getMessage());
        }
    }

    @Override
    public void onAccountRecorded(StoredAccount account) {
        onAccountCreated(account);
    }

    @Override
    public void onRecordFinished() {
    }
}
