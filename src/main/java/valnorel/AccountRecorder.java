package valnorel;

import android.content.Context;

import java.util.List;

/**
 * Stores a new account in the account database and hands it to the engine, which registers it
 * when it is enabled.
 */
public class AccountRecorder {
    private final StoredAccount account;
    private final Context context;
    private final RecordListener listener;
    // The new account's own codec choice; the wizard and provisioning leave it empty, so the
    // general codec list applies and no codec row is stored.
    private final List<CodecItem> codecList;

    public AccountRecorder(StoredAccount account, Context context, RecordListener listener, List<CodecItem> codecList) {
        this.account = account;
        this.context = context;
        this.listener = listener;
        this.codecList = codecList;
    }

    public void record() throws AccountException {
        EngineAccountManager engineAccounts = EngineAccountManager.getInstance();
        if (AppDatabase.getInstance().save(account) <= 0) {
            throw new AccountException("Account " + account.getName() + " not saved");
        }
        if (DebugFlags.isLoggingEnabled()) {
            Logger.log("AccountRecorder", "Saved " + account.getName());
        }
        listener.onAccountRecorded(account);
        engineAccounts.refreshAccounts();
        listener.onRecordFinished();
    }

    public interface RecordListener {
        void onAccountRecorded(StoredAccount account);

        void onRecordFinished();
    }
}
