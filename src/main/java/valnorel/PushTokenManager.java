package valnorel;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Keeps the stored push token current: a token Firebase now gives that differs from the stored
 * one replaces it.
 */
public class PushTokenManager {

    private final String token;

    private PushTokenManager(String token) {
        this.token = token;
    }

    public static PushTokenManager create(Context context, String token) {
        return new PushTokenManager(token);
    }

    public void refresh() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(current -> {
                if (current != null && !current.equals(token)) {
                    ValnorelApp.getInstance().getSessionManager().setPushToken(current);
                }
            });
        } catch (Exception e) {
            // Without Firebase (no google-services values) there is no token to fetch.
            Logger.log("PushTokenManager", "refresh: " + e);
        }
    }
}
