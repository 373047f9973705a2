package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Applies the push and proxy settings to the SIP accounts, stores them, and registers the
 * accounts again so the push setup is made anew.
 */
public class QueuedPushTask extends ApplySettingsTask {

    private final boolean proxyEnabled;
    private final boolean pushEnabled;

    public QueuedPushTask(Context context, ApplyListener listener, boolean proxyEnabled, boolean pushEnabled) {
        super(context, listener);
        this.proxyEnabled = proxyEnabled;
        this.pushEnabled = pushEnabled;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AppDatabase db = AppDatabase.getInstance();
        for (StoredAccount account : db.getAccountList()) {
            if (account.getProtocolType() == ProtocolType.PROTO_SIP) {
                applyTo(db, account);
            }
        }
        ValnorelApp.getInstance().getSessionManager().resetPush();
        // The registered accounts take what was stored (push flags and proxies) for their next REGISTER.
        for (StoredAccount account : db.getAccountList()) {
            Account registered = AccountSession.getInstance().getAccount(account.getAccountId());
            try {
                if (registered != null) {
                    registered.applyConfig(account);
                }
            } catch (AccountException e) {
                Logger.log("QueuedPushTask", "apply " + account.getAccountId() + ": " + e.getMessage());
            }
        }
        return super.doInBackground(voids);
    }

    protected void applyTo(AppDatabase db, StoredAccount account) {
        account.setPushEnabled(pushEnabled);
        account.setRtpRelayEnabled(pushEnabled && proxyEnabled);
        db.save(account);
    }
}
