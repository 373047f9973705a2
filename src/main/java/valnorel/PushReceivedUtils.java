package valnorel;

import com.google.firebase.messaging.RemoteMessage;

/**
 * What a received push does; EventsManager is the handler the app uses.
 */
public abstract class PushReceivedUtils {

    protected final AccountManager accountManager;
    protected final CallManager callManager;
    protected final VoipContext voipContext;

    public PushReceivedUtils(AccountManager accountManager, CallManager callManager, VoipContext voipContext) {
        this.accountManager = accountManager;
        this.callManager = callManager;
        this.voipContext = voipContext;
    }

    public abstract void handlePushReceived(RemoteMessage message);
}
