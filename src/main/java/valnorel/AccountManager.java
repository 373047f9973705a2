/*
 * getInstance returns whatever EngineAccountManager.getInstance provides. Stored accounts are read
 * through AppDatabase on every call, and registration goes through AccountSession. The current
 * account's id is kept as a string value under one database key. Each change is announced on
 * ACCOUNTS_URI through the ContentResolver given to init; before init, announcements are skipped
 * and nothing reports it.
 */
package valnorel;

import android.content.ContentResolver;
import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

import java.util.List;

/**
 * The stored accounts and the current one. Changes are announced on the accounts content URI.
 */
public class AccountManager {

    /**
     * Observers of the account list register on this URI; setCurrentAccount and unregister notify
     * it.
     */
    public static final Uri ACCOUNTS_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "account");
    private static final String CURRENT_ACCOUNT_KEY = "current_account_id";

    /**
     * Static, so every instance announces through the one resolver passed to init.
     */
    private static ContentResolver contentResolver;

    protected AccountManager() {
    }

    public static void init(ContentResolver resolver) {
        contentResolver = resolver;
    }

    public static AccountManager getInstance() {
        return EngineAccountManager.getInstance();
    }

    public List<StoredAccount> getAccounts() {
        return AppDatabase.getInstance().getAccountList();
    }

    public List<StoredAccount> getList() {
        return getAccounts();
    }

    public int getCount() {
        return AppDatabase.getInstance().getAccountCount();
    }

    public int size() {
        return getCount();
    }

    public StoredAccount getAccountById(int accountId) {
        return AppDatabase.getInstance().getAccountById(accountId);
    }

    /**
     * The account chosen in the account switcher, else the first stored one; null without
     * accounts.
     */
    public StoredAccount getCurrentAccount() {
        // The id is stored as a decimal string by setCurrentAccount. If that account has been
        // deleted, for example key "7" with no account 7, getAccountById returns null and the
        // first stored account is used instead.
        String id = AppDatabase.getInstance().getValue(CURRENT_ACCOUNT_KEY);
        StoredAccount account = id == null ? null : getAccountById(Integer.parseInt(id));
        if (account == null) {
            List<StoredAccount> accounts = getAccounts();
            account = accounts.isEmpty() ? null : accounts.get(0);
        }
        return account;
    }

    public StoredAccount getDefaultAccount() {
        return getCurrentAccount();
    }

    public void setCurrentAccount(CoreAccount account) {
        AppDatabase.getInstance().setValue(CURRENT_ACCOUNT_KEY, String.valueOf(account.getAccountId()));
        notifyChanged();
    }

    /**
     * Unregisters the account from the engine; with remove, it is also deleted.
     */
    public void unregister(StoredAccount account, boolean remove) throws AccountException {
        AccountSession sessions = AccountSession.getInstance();
        Account registered = sessions.getAccount(account.getAccountId());
        // An account with no registered session skips the engine step, but with remove it is still
        // deleted.
        if (registered != null) {
            registered.unregister();
        }
        if (remove) {
            // The session entry is dropped before the row is deleted, so the session no longer
            // holds the removed account.
            sessions.resetAccount(account.getAccountId());
            AppDatabase.getInstance().deleteAccount(account.getAccountId());
        }
        // Notifies in both cases, because unregistering alone also changes what observers show.
        notifyChanged();
    }

    /**
     * Unregisters every registered account.
     */
    public void stopAll() {
        for (Account account : AccountSession.getInstance().getAccounts()) {
            // Each account has its own try, so one failing unregister does not stop the rest.
            try {
                account.unregister();
            } catch (AccountException e) {
                Logger.log("AccountManager", "stopAll: " + e.getMessage());
            }
        }
    }

    protected void notifyChanged() {
        if (contentResolver != null) {
            contentResolver.notifyChange(ACCOUNTS_URI, null);
        }
    }
}
