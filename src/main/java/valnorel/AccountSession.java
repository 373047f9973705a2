package valnorel;

import android.os.Handler;
import android.os.Looper;

import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sessions of the accounts registered with the engine. The app holds one root instance
 * (ValnorelApp.sessions); each registered account has its own session under it.
 */
public class AccountSession implements SessionRegistry {

    public enum CallState {
        IDLE,
        IN_CALL
    }

    private static final AccountSession INSTANCE = new AccountSession(null);

    private final Account account;
    private final Map<Integer, AccountSession> sessions = new LinkedHashMap<>();
    private final SessionStatus status = new SessionStatus(this);

    private AccountSession(Account account) {
        this.account = account;
    }

    public static AccountSession getInstance() {
        return INSTANCE;
    }

    synchronized void add(Account account) {
        sessions.put(account.getAccountId(), new AccountSession(account));
    }

    public synchronized List<Account> getAccounts() {
        List<Account> accounts = new ArrayList<>();
        for (AccountSession session : sessions.values()) {
            accounts.add(session.account);
        }
        return accounts;
    }

    /**
     * This session's account; for the root, the current account's, or null.
     */
    public Account getAccount() {
        if (account != null) {
            return account;
        }
        AccountSession session = getActiveSession();
        return session == null ? null : session.account;
    }

    public synchronized Account getAccount(int accountId) {
        AccountSession session = sessions.get(accountId);
        return session == null ? null : session.account;
    }

    /**
     * The account with this key, if it is registered and can place calls.
     */
    public synchronized Account getUsableAccount(String key) {
        for (AccountSession session : sessions.values()) {
            if (session.account.getKey().equals(key) && session.account.isUsable()) {
                return session.account;
            }
        }
        return null;
    }

    /**
     * The account of an engine user.
     */
    public synchronized Account findAccount(long userId) {
        for (AccountSession session : sessions.values()) {
            if (session.account.getUserId() == userId) {
                return session.account;
            }
        }
        return null;
    }

    public synchronized long getUserId(int accountId) {
        Account found = getAccount(accountId);
        return found == null ? 0 : found.getUserId();
    }

    public int getAccountId(long userId) {
        Account found = findAccount(userId);
        return found == null ? -1 : found.getAccountId();
    }

    public synchronized AccountSession getSession(long accountId) {
        return sessions.get((int) accountId);
    }

    /**
     * The current account's session, else the first registered one.
     */
    @Override
    public synchronized AccountSession getActiveSession() {
        CoreAccount current = AccountManager.getInstance().getCurrentAccount();
        AccountSession session = current == null ? null : sessions.get(current.getAccountId());
        if (session == null && !sessions.isEmpty()) {
            session = sessions.values().iterator().next();
        }
        return session;
    }

    public AccountSession getDefaultSession() {
        return getActiveSession();
    }

    public AccountSession getAccountSession() {
        return getActiveSession();
    }

    @Override
    public synchronized Account getRegisteredAccount(int accountId) {
        return getAccount(accountId);
    }

    /**
     * Starts the account's registration afresh: its session is unregistered and dropped, and the
     * stored accounts are registered again once the caller is done.
     */
    @Override
    public synchronized void resetAccount(int accountId) {
        AccountSession session = sessions.remove(accountId);
        if (session != null) {
            try {
                session.account.unregister();
            } catch (AccountException e) {
                Logger.log("AccountSession", "reset " + accountId + ": " + e.getMessage());
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> EngineAccountManager.getInstance().refreshAccounts());
    }

    public SessionStatus getStatus() {
        return status;
    }

    public CallState getCallState() {
        return ValnorelApp.isInCall() ? CallState.IN_CALL : CallState.IDLE;
    }
}
