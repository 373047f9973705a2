package valnorel;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Push for the accounts: keeps the device's push token, and registers the push accounts again
 * when the network changes, so the push server keeps reaching them.
 */
public class PushManager {

    private final Context context;
    private final EngineAccountManager accounts;
    private final AccountSession sessions;
    private final String packageName;
    private final Executor networkExecutor;
    private final PublishSubject<StatisticsEntry> events = PublishSubject.create();
    private int pushCount;
    private final Set<Long> boundUsers = new HashSet<>();
    private PushReceivedUtils pushHandler;

    private static final String PUSH_TOKEN_HEADER = "X-Push-Token";
    private static final String PUSH_TYPE = "fcm";
    private static final String[] PUSH_HEADERS = {"X-Push", "X-RTP-Relay", PUSH_TOKEN_HEADER};

    public PushManager(Context context, EngineAccountManager accounts, AccountSession sessions, String packageName,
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
    public void setPushToken(String token) {
        String previous = PushSettings.getInstance().getToken();
        PushSettings.getInstance().setToken(token);
        Logger.log("PushManager", packageName + " push token " + (TextUtils.isEmpty(token) ? "none" : "set"));
        if (!TextUtils.isEmpty(token) && !token.equals(previous)) {
            refresh();
        }
    }

    /**
     * Some engine user was set up for push with this device's token.
     */
    public synchronized boolean hasUserBindings() {
        return !boundUsers.isEmpty() && !TextUtils.isEmpty(PushSettings.getInstance().getToken());
    }

    /**
     * The user is set up for push (PushAccountHandler, before it registers).
     */
    public synchronized void initPush(long userId) {
        boundUsers.add(userId);
    }

    /**
     * Gives the engine user the device's push token and push type, for its registrations; none
     * while Firebase gave no token.
     */
    public void addPushTokenAndPNType(long userId) throws AccountException {
        String token = PushSettings.getInstance().getToken();
        VoipContext engine = VoipContext.getInstance();
        engine.k3(userId, PUSH_TOKEN_HEADER);
        if (!TextUtils.isEmpty(token)) {
            engine.w6(userId, PUSH_TOKEN_HEADER, token + ";pn-type=" + PUSH_TYPE, -1);
        }
    }

    /**
     * Forgets the push set-up users; the next registrations set push up again.
     */
    public synchronized void resetPush() {
        boundUsers.clear();
    }

    /**
     * Push was switched off: the set-up users lose their push headers and proxies.
     */
    public synchronized void disablePush() {
        VoipContext engine = VoipContext.getInstance();
        for (long userId : boundUsers) {
            try {
                for (String header : PUSH_HEADERS) {
                    engine.k3(userId, header);
                }
                engine.y11(userId);
            } catch (AccountException e) {
                Logger.log("PushManager", "disablePush " + userId + ": " + e.getMessage());
            }
        }
        boundUsers.clear();
    }

    /**
     * What a received push does (EventsManager), kept while the app runs so its queue lasts
     * from one push to the next.
     */
    public synchronized PushReceivedUtils getPushHandler() {
        if (pushHandler == null) {
            pushHandler = new EventsManager(accounts, CallManager.getInstance(), VoipContext.getInstance());
        }
        return pushHandler;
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

    public EngineAccountManager getAccountManager() {
        return accounts;
    }

    public VoipContext getEngine() {
        return VoipContext.getInstance();
    }
}
