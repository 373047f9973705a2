package valnorel;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Whether the app is in push messaging: started when a push arrives, stopped when the app hands
 * over to its background service or exits; on exit the push token is dropped too, so the push
 * server stops sending until a new token is fetched.
 */
public class PushServiceRegistry {

    private static final PushServiceRegistry INSTANCE = new PushServiceRegistry();

    private volatile boolean started;

    public static PushServiceRegistry getInstance() {
        return INSTANCE;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void stop() {
        started = false;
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
