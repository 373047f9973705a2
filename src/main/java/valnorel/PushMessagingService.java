package valnorel;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Receives the push messages and token changes of Firebase Cloud Messaging.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.log("PushMessagingService", "onMessageReceived " + message.getData());
        // Firebase calls this on its own thread; the push actions run on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            PushServiceRegistry.getInstance().start();
            PushManager pushManager = ValnorelApp.getInstance().getSessionManager();
            pushManager.onPushReceived();
            pushManager.getPushHandler().handlePushReceived(message);
        });
    }

    @Override
    public void onNewToken(String token) {
        ValnorelApp.getInstance().getSessionManager().setPushToken(token);
    }
}
