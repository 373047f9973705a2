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

    protected abstract Account2 getAccount();

    protected abstract void onAccountCreated(Account2 account);

    protected void finishProvisioning() {
        Account2 account = getAccount();
        try {
            new AccountRecorder(account, activity, this, account.getCodecList()).record();
        } catch (AccountException e) {
            showError(e.getMessage());
        }
    }

    @Override
    public void onAccountRecorded(Account2 account) {
        onAccountCreated(account);
    }

    @Override
    public void onRecordFinished() {
    }
}
