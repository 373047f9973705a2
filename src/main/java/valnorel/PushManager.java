package valnorel;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.Executor;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Push for the accounts: keeps the device's push token, and registers the push accounts again
 * when the network changes, so the push server keeps reaching them.
 */
public class PushManager {

    private final Context context;
    private final AccountManager4 accounts;
    private final AccountSession sessions;
    private final String packageName;
    private final Executor networkExecutor;
    private final PublishSubject<StatisticsEntry> events = PublishSubject.create();
    private int pushCount;

    public PushManager(Context context, AccountManager4 accounts, AccountSession sessions, String packageName,
            Executor networkExecutor) {
        this.context = context;
        this.accounts = accounts;
        this.sessions = sessions;
        this.packageName = packageName;
        this.networkExecutor = networkExecutor;
    }

    public NetworkConnection.ConnectionListener getConnection() {
        return connected -> {
            if (connected && hasUserBindings()) {
                networkExecutor.execute(this::refresh);
            }
        };
    }

    /**
     * Stores the device's push token ("" when Firebase gave none).
     */
    public void setUsername(String token) {
        String previous = PushSettings.getInstance().getToken();
        PushSettings.getInstance().setToken(token);
        Logger.log("PushManager", packageName + " push token " + (TextUtils.isEmpty(token) ? "none" : "set"));
        if (!TextUtils.isEmpty(token) && !token.equals(previous)) {
            refresh();
        }
    }

    /**
     * Some registered account uses push.
     */
    public boolean hasUserBindings() {
        for (Account account : sessions.getAccounts()) {
            if (account.getConfig().isPushEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the push accounts again with the current token.
     */
    public void refresh() {
        for (Account account : sessions.getAccounts()) {
            if (account.getConfig().isPushEnabled()) {
                try {
                    account.refreshSipSettings();
                } catch (AccountException e) {
                    Logger.log("PushManager", "refresh " + account + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * A push message arrived; counted for the background statistics.
     */
    public synchronized void onPushReceived() {
        pushCount++;
        events.onNext(new CounterEvent(System.currentTimeMillis(), pushCount));
    }

    public Observable<StatisticsEntry> getEvents() {
        return events;
    }

    public AccountManager4 getAccountManager() {
        return accounts;
    }

    public VoipContext getEngine() {
        return VoipContext.getInstance();
    }
}
