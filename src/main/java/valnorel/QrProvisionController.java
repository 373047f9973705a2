/*
 * Provisions accounts from a scanned QR code or a preset URL. startProvisioning builds the request
 * URL from the base endpoint plus the preset or parsed scan path and sends a ProvisioningRequest.
 * Its response arrives in onResponse and starts a ProvisioningThread. That thread handles the
 * accounts in the provisioning XML one at a time, keeping the current one in shared fields, and
 * polls the volatile waitingForAccount flag until the account is saved or skipped. Accounts that
 * still lack a username or password get a credentials dialog and are saved through
 * ProvisionSaveTask; complete accounts are saved by posting finishProvisioning to the main looper.
 * Errors are reported and close the activity, and timeouts go to a listener.
 */
package valnorel;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.valnorel.android.accounts.ProvisioningConfig;
import com.valnorel.android.accounts.ProvisioningXml;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.List;
import java.util.Map;

public class QrProvisionController extends ProvisionController implements ChoiceCallback, CredentialsDialog.Listener, ServerRequest.Listener {
    private String url;
    private boolean dialogsBlocked;
    /**
     * One-based position of the current account; it is the key used in provisionedAccounts.
     */
    private int accountIndex = 0;
    private Result scanResult;
    private StoredAccount account;
    private QrProvisioningUrl qrUrl;
    /**
     * Maps the one-based account index to the values the XML could not supply. It holds every
     * account saved without a dialog, and dialog-saved accounts whose map still has entries after
     * username and password are removed.
     */
    private SparseArray<Map<String, String>> provisionedAccounts;
    private Map<String, String> unavailableValues = null;
    private String presetUrl;
    private boolean hasPresetUrl = false;
    /**
     * Written on the UI thread (dialog callbacks, finishProvisioning) and read in the provisioning
     * thread's polling loop, hence volatile.
     */
    private volatile boolean waitingForAccount = false;
    private CredentialsSavedListener credentialsListener;
    private RequestTimeoutListener timeoutListener;

    public QrProvisionController(Activity activity) {
        super(activity);
        this.provisionedAccounts = new SparseArray<>();
    }

    public QrProvisionController(Activity activity, String presetUrl, RequestTimeoutListener timeoutListener) {
        super(activity);

        this.provisionedAccounts = new SparseArray<>();

        // A null preset leaves hasPresetUrl false, so getUrl falls back to the scan result.
        if (presetUrl != null) {
            this.presetUrl = presetUrl;
            hasPresetUrl = true;
        }

        this.timeoutListener = timeoutListener;
    }

    public void startProvisioning() {
        try {
            // A missing scan result or an invalid QR URL raises QrUrlException, which showError
            // reports before the activity is finished.
            url = ProvisioningEndpoint.getBaseUrl() + getUrl();
            new ProvisioningRequest(url, this).send();
        } catch (QrUrlException e) {
            showError(e.getMessage());
        }
    }

    public void setScanResult(Result scanResult) {
        this.scanResult = scanResult;
    }

    @Override
    protected void showError(String errorMessage) {
        activity.runOnUiThread(
                () -> {
                    // Keeps the text after the first colon as the error code. For example, "E12:
                    // Bad" loses "E12:" and becomes "Bad". With no colon, indexOf gives -1, the
                    // removed prefix is empty and the whole message is kept.
                    String errCode = errorMessage.replace(errorMessage.substring(0, errorMessage.indexOf(':') + 1), "");
                    PhoneUtils.reportQrError("QrResult", errCode.trim(), errorMessage);
                }
        );
        // finish is called right away, while the report is queued for or run on the UI thread.
        activity.finish();
    }

    @Override
    protected StoredAccount getAccount() {
        return account;
    }

    /**
     * Releases the provisioning thread polling in waitForAccount only once the account is saved, so
     * it moves on to the next account without changing the one being saved.
     */
    @Override
    protected void finishProvisioning() {
        super.finishProvisioning();
        waitingForAccount = false;
    }

    @Override
    protected void onAccountCreated(StoredAccount account) {
        String text = activity.getString(R.string.toast_qr_account_create_success, account.getName());
        Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();

        if (credentialsListener != null) {
            credentialsListener.onCredentialsSaved();
        }
    }

    public void setCredentialsListener(CredentialsSavedListener credentialsListener) {
        this.credentialsListener = credentialsListener;
    }

    public void setTimeoutListener(RequestTimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    @Override
    public void onCredentialsEntered(String username, String password) {
        account.setUsername(username);
        account.setPassword(password);

        // The field is read once into a local, because the provisioning thread reassigns it for
        // each account.
        Map<String, String> unavailableValues = this.unavailableValues;
        if (unavailableValues != null) {
            unavailableValues.remove(activity.getString(R.string.pref_label_username));
            unavailableValues.remove(activity.getString(R.string.pref_label_password));
        }

        // Only values that are still missing after the dialog supplied username and password are
        // recorded for this account.
        if (unavailableValues != null && !unavailableValues.isEmpty()) {
            provisionedAccounts.put(accountIndex, unavailableValues);
        }

        // finishProvisioning releases the provisioning thread once this account is saved.
        new ProvisionSaveTask(this).execute();
    }

    // The account is not saved; the provisioning thread moves on to the next account.
    @Override
    public void onCredentialsCancelled() {
        waitingForAccount = false;
    }

    @Override
    public void onAccept() {
        // Declining sets dialogsBlocked, after which showCredentialsDialog shows nothing.
        // waitingForAccount then stays false, so later accounts needing credentials are skipped
        // without being saved.
        dialogsBlocked = false;
    }

    @Override
    public void onDecline() {
        dialogsBlocked = true;
    }

    private String getUrl() throws QrUrlException {
        if (hasPresetUrl) {
            return presetUrl;
        }

        return resolveScannedUrl();
    }

    /**
     * Also keeps the parsed URL in qrUrl, which fillPassword reads later. The preset-URL path
     * never sets it.
     */
    private String resolveScannedUrl() throws QrUrlException {
        if (scanResult == null) {
            throw new QrUrlException("QR code scan result is missing");
        }

        // Parsing fails with QrUrlException for a wrong scheme or format; see
        // QrProvisioningUrl.parseUri.
        qrUrl = QrProvisioningUrl.parseUri(Uri.parse(scanResult.getText()));
        return qrUrl.getUrl();
    }

    private void fillPassword(Map<String, String> unavailableValues) {
        boolean passwordFound = !TextUtils.isEmpty(account.getPassword());

        // qrUrl exists only on the scan path, so a preset URL skips this. A password already
        // present in the account is never replaced.
        if (!passwordFound && !hasPresetUrl) {
            String password = qrUrl.getPassword();
            if (!TextUtils.isEmpty(password)) {
                account.setPassword(password);
                unavailableValues.remove(activity.getString(R.string.pref_label_password));
            }
        }
    }

    /**
     * The account is enabled only if push is enabled, it uses SIP, and HostChecker reports its
     * host as public; otherwise it is saved disabled.
     */
    private static boolean isSipAccountEligible(StoredAccount account) {
        return PushPreferences.isPushEnabled()
                && account.getProtocolType().equals(ProtocolType.PROTO_SIP)
                && new HostChecker(ValnorelApp.getInstance().
                getSessionManager().getEngine()).isPublicHost(account);
    }

    private void showCredentialsDialog() {
        CredentialsDialog dialog = new CredentialsDialog(this, account.getUsername());
        dialog.getInfoContainer()
                .setTitle(activity.getString(R.string.msg_enter_credentials))
                .setNegativeButtonText(activity.getString(R.string.button_cancel));

        AppCompatActivity appCompatActivity = AccountsHelper.toAppCompatActivity(activity);

        // waitingForAccount is set only when the dialog is really shown, since only its callbacks
        // clear the flag. On API 17 and later a destroyed activity skips the dialog, and with it
        // the wait.
        if (!dialogsBlocked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed()) {
                    waitingForAccount = true;
                    dialog.show(appCompatActivity.getSupportFragmentManager());
                }
            } else {
                waitingForAccount = true;
                dialog.show(appCompatActivity.getSupportFragmentManager());
            }
        }
    }

    // Blocks the provisioning thread until the account is saved, after its credentials dialog
    // if one was shown
    private void waitForAccount() {
        // Polls every 100 ms. An interrupt is only logged and the loop keeps waiting until the
        // flag is cleared.
        while (waitingForAccount) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void runOnMainThread() {
        // A short-lived thread posts finishProvisioning to the main looper; finishProvisioning
        // then clears waitingForAccount.
        new Thread(() -> new Handler(activity.getMainLooper()).post(this::finishProvisioning)).start();
    }

    public void handleProvisioningXml(ProvisioningXml provisioningXml) {
        new ProvisioningThread(provisioningXml).start();
    }

    @Override
    public void onResponse(Object object) {
        handleProvisioningXml((ProvisioningXml) object);
    }

    @Override
    public void onRequestError(ServerRequest request, String requestMessage) {
        // Known errors go to RequestErrors first, and a null message is ignored. A message
        // containing "timeout" in any case goes to the timeout listener, if one is set. Any other
        // message closes the activity through showError.
        if (RequestErrors.isHandledError(requestMessage)) {
            RequestErrors.handleError(activity, requestMessage, request);
        } else if (requestMessage != null) {
            boolean isTimeout = requestMessage.toLowerCase().contains("timeout");
            if (isTimeout) {
                if (timeoutListener != null) {
                    timeoutListener.onRequestTimeout();
                }
            } else {
                showError(requestMessage);
            }
        }
    }

    public interface RequestTimeoutListener {
        void onRequestTimeout();
    }

    public interface CredentialsSavedListener {
        void onCredentialsSaved();
    }

    class ProvisioningThread extends Thread {
        private final ProvisioningXml provisioningXml;

        ProvisioningThread(ProvisioningXml provisioningXml) {
            this.provisioningXml = provisioningXml;
        }

        @Override
        public void run() {
            super.run();
            ProvisioningConfig provisioningData = new ProvisioningConfig(provisioningXml);

            List<StoredAccount> accounts = null;

            try {
                // On QrUrlException the account list stays null, and the provisioning_error
                // message is shown below.
                accounts = provisioningData.getAccountList();
            } catch (QrUrlException e) {
                e.printStackTrace();
            }

            if (accounts != null) {
                for (int i = 0; i < accounts.size(); i++) {
                    // account, accountIndex and unavailableValues are shared with the dialog
                    // callbacks and ProvisionSaveTask, which act on whichever account is current.
                    account = accounts.get(i);
                    accountIndex = i + 1;

                    if (account != null) {
                        // The list of unavailable values runs parallel to the account list and is
                        // indexed by the zero-based i.
                        unavailableValues = provisioningData.getUnavailableValues().get(i);

                        // Runs before the credentials check, so a password carried in the QR code
                        // can spare the user the dialog.
                        fillPassword(unavailableValues);
                        boolean needsCredentials = unavailableValues.containsKey(activity.getString(R.string.pref_label_username)) ||
                                unavailableValues.containsKey(activity.getString(R.string.pref_label_password));

                        if (needsCredentials) {
                            Bundle args = new Bundle();
                            args.putString("provision_name", provisioningXml.getProvName());
                            Analytics.logEvent(ValnorelApp.getInstance(), "qr_provision_success", args);

                            // Waits only while a dialog is shown, as no answer comes otherwise.
                            showCredentialsDialog();
                        } else {
                            provisionedAccounts.put(accountIndex, unavailableValues);
                            getAccount().setEnabled(isSipAccountEligible(getAccount()));
                            // The flag is set before posting, so waitForAccount blocks until
                            // finishProvisioning has run on the main thread and cleared it.
                            waitingForAccount = true;
                            runOnMainThread();
                        }
                    }

                    // Reached for every index, including null accounts. With the flag false, it
                    // returns at once.
                    waitForAccount();
                }

                if (provisionedAccounts.size() > 0) {
                    Analytics.logEvent(ValnorelApp.getInstance(), "qr_provision_failure");
                }

            } else {
                showError(activity.getString(R.string.provisioning_error));
            }
        }
    }

    /**
     * Works on the controller's current account. The enabled flag is computed in the background,
     * then onPostExecute saves on the UI thread through finishProvisioning, which also releases
     * the provisioning thread.
     */
    static class ProvisionSaveTask extends AsyncTask<Void, Void, Void> {
        private QrProvisionController controller;

        ProvisionSaveTask(QrProvisionController controller) {
            this.controller = controller;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            controller.getAccount().setEnabled(isSipAccountEligible(controller.getAccount()));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            controller.finishProvisioning();
        }
    }
}
