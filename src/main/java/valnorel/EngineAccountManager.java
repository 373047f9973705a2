/*
 * Lazily created singleton that starts the engine in its constructor and keeps the engine's
 * registered accounts in step with the stored ones. refreshAccounts first drops sessions whose
 * account is no longer stored, then registers, re-registers or unregisters each stored account.
 * beginUpdate and endUpdate nest a batch: a refresh asked for inside it is deferred and runs once,
 * when the outermost endUpdate brings the depth back to zero.
 */
package valnorel;

import android.text.TextUtils;

import java.util.List;

/**
 * The accounts as the engine knows them. Created on first use, which starts the engine; then
 * refreshAccounts registers the enabled stored accounts.
 */
public class EngineAccountManager extends AccountManager {

    private static EngineAccountManager instance;

    /**
     * Nesting depth of beginUpdate calls; refreshPending remembers a refresh that was asked for
     * while the depth was above zero.
     */
    private int updateDepth;
    private boolean refreshPending;

    private EngineAccountManager() {
        try {
            // A failed start is logged, and the instance is created anyway.
            VoipContext.getInstance().start();
        } catch (AccountException | ConfigurationException e) {
            Logger.log("EngineAccountManager", "engine start failed: " + e.getMessage());
        }
    }

    public static synchronized EngineAccountManager getInstance() {
        if (instance == null) {
            instance = new EngineAccountManager();
        }
        return instance;
    }

    /**
     * Registers each enabled stored account that is not registered yet, and unregisters the
     * disabled ones. Inside beginUpdate/endUpdate this waits for endUpdate.
     */
    public synchronized void refreshAccounts() {
        if (updateDepth > 0) {
            refreshPending = true;
            return;
        }
        AccountSession sessions = AccountSession.getInstance();
        List<StoredAccount> stored = getAccounts();
        for (Account registered : sessions.getAccounts()) {
            // A registered account whose id no longer matches any stored account is unregistered
            // and reset.
            if (getAccountById(registered.getAccountId()) == null) {
                unregister(registered);
                sessions.resetAccount(registered.getAccountId());
            }
        }
        for (StoredAccount config : stored) {
            Account account = sessions.getAccount(config.getAccountId());
            try {
                // A disabled account is only unregistered; its session stays in AccountSession.
                if (!config.isEnabled()) {
                    if (account != null) {
                        account.unregister();
                    }
                    continue;
                }
                if (account == null) {
                    account = new Account(config);
                    sessions.add(account);
                    account.register();
                } else if (changed(account.getConfig(), config)
                        || (account.getRegistrationState() != Account.RegistrationState.READY
                        && account.getRegistrationState() != Account.RegistrationState.REGISTERING)) {
                    // Reached when the registration settings changed or when the state is neither
                    // READY nor REGISTERING. A READY account with unchanged settings is left
                    // alone.
                    account.applyConfig(config);
                    account.register();
                }
            } catch (AccountException e) {
                // An exception for one account is logged, and the loop goes on with the next
                // account.
                Logger.log("EngineAccountManager", "refreshAccounts " + config.getAccountId() + ": " + e.getMessage());
            }
        }
    }

    /**
     * The settings the registration uses differ.
     */
    private static boolean changed(StoredAccount old, StoredAccount current) {
        return !TextUtils.equals(old.getHost(), current.getHost())
                || !TextUtils.equals(old.getUsername(), current.getUsername())
                || !TextUtils.equals(old.getPassword(), current.getPassword())
                || !TextUtils.equals(old.getAuthenticationUsername(), current.getAuthenticationUsername())
                || !TextUtils.equals(old.getOutboundProxy(), current.getOutboundProxy())
                || !TextUtils.equals(old.getTransport(), current.getTransport());
    }

    private static void unregister(Account account) {
        try {
            account.unregister();
        } catch (AccountException e) {
            Logger.log("EngineAccountManager", "unregister " + account + ": " + e.getMessage());
        }
    }

    public synchronized void beginUpdate(boolean refresh) {
        updateDepth++;
        refreshPending |= refresh;
    }

    public synchronized void endUpdate(boolean refresh) {
        // Clamped at zero, so an extra endUpdate cannot push the depth below zero. For example,
        // begin, begin(true), end, end gives a depth of 1, 2, 1, 0, and the pending refresh runs
        // at the last end.
        updateDepth = Math.max(0, updateDepth - 1);
        refreshPending |= refresh;
        if (updateDepth == 0 && refreshPending) {
            refreshPending = false;
            // The flag is cleared first, and since the depth is zero, the refresh is not deferred
            // again.
            refreshAccounts();
        }
    }

    /**
     * The engine dropped a user: its account is no longer registered.
     */
    public void onUserRemoved(long userId) {
        // Only logs the account found for the user id; nothing is changed here.
        Account account = AccountSession.getInstance().findAccount(userId);
        if (account != null) {
            Logger.log("EngineAccountManager", "user removed " + userId + " of " + account);
        }
    }
}
