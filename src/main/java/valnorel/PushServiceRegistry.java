package valnorel;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Holds the push handler while push messaging runs: started by the first push, stopped when the
 * app stops messaging (its queued events are dropped), unregistered on exit (the token is dropped
 * too, so the push server stops sending until a new one is fetched).
 */
public class PushServiceRegistry {

    private static final PushServiceRegistry INSTANCE = new PushServiceRegistry();

    private PushReceivedUtils handler;

    public static PushServiceRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized PushReceivedUtils start() {
        if (handler == null) {
            handler = new EventsManager(AccountManager.getInstance(), CallManager.getInstance(), VoipContext.getInstance());
        }
        return handler;
    }

    public synchronized boolean isStarted() {
        return handler != null;
    }

    public synchronized void stop() {
        handler = null;
    }

    public void unregister(Context context) {
        stop();
        try {
            FirebaseMessaging.getInstance().deleteToken();
        } catch (IllegalStateException e) {
            // No Firebase app (no google-services values): there is no token to drop.
            Logger.log("PushServiceRegistry", "unregister: " + e.getMessage());
        }
    }
}
