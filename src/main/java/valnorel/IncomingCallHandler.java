/*
 * Singleton that reduces CallManager's calls to one in-call state code and reacts when that code
 * changes. getInCallState ranks a ringing call, then a dialing call, then a pending call, then any
 * call at all. updateInCallState compares the result with the last code kept in inCallState: a
 * non-idle code enters in-call mode and sets up Bluetooth, while idle leaves in-call mode, tears
 * Bluetooth down, resets audio and cancels the notification. Answering, the speaker and the
 * voicemail notification go through CallManager, VoipContext, CallAudioController and
 * NotificationManagerCompat, and all four audio listener kinds share one list.
 */
package valnorel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valnorel.android.incallui.InCallActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-call state of the app: which kind of call the user deals with, answering, the speaker,
 * the headset that follows the calls, the calls being recorded and the voicemail notification.
 */
public class IncomingCallHandler {

    /**
     * Has no methods; instances of this and the next three interfaces go into the same
     * audioListeners list.
     */
    public interface AudioRouteListener {
    }

    public interface AudioModeListener {
    }

    public interface AudioStateListener {
    }

    public interface AudioDeviceListener {
    }

    private static final String TAG = "IncomingCallHandler";
    private static final String VOICEMAIL_CHANNEL = "voicemail";
    /**
     * Shared by showNotification and clearNotification, so the cancel removes exactly the
     * notification that was posted.
     */
    private static final int VOICEMAIL_NOTIFICATION_ID = 456;
    /**
     * Created lazily in getInstance; the synchronized getter makes concurrent first calls share
     * one instance.
     */
    private static IncomingCallHandler instance;

    /**
     * Synchronized because getRecordingCallIds hands this set out to be changed from several
     * threads; callers that iterate it must hold its lock.
     */
    private final Set<Long> recordingCallIds = Collections.synchronizedSet(new HashSet<>());
    private final List<Object> audioListeners = new CopyOnWriteArrayList<>();
    /**
     * Starts at 1, the no-call code, so the first call that appears counts as a change in
     * updateInCallState.
     */
    private int inCallState = 1;

    public static synchronized IncomingCallHandler getInstance() {
        if (instance == null) {
            instance = new IncomingCallHandler();
        }
        return instance;
    }

    /**
     * 2 a call is ringing, 5 one is dialing, 4 one is dialing beside other calls, 3 calls are up,
     * 1 none.
     */
    public int getInCallState() {
        CallManager callManager = CallManager.getInstance();
        // The checks run in order of priority: with one call ringing and another already up, the
        // result is 2, not 3.
        if (callManager.getIncomingCall() != null) {
            return 2;
        }
        if (callManager.getDialingCall() != null) {
            return 5;
        }
        if (callManager.getPendingCall() != null) {
            return 4;
        }
        // 3 only when none of the three calls above exist but some call does; no call at all gives
        // 1.
        return callManager.getAnyCall() != null ? 3 : 1;
    }

    public ActiveCall getCurrentCall() {
        return CallManager.getInstance().getCurrentCall();
    }

    /**
     * The ids of the calls being recorded.
     */
    public Set<Long> getRecordingCallIds() {
        return recordingCallIds;
    }

    /**
     * Answers the ringing call; an active call is put on hold first.
     */
    public void answer(Context context) {
        CallManager callManager = CallManager.getInstance();
        CallSession call = callManager.getRingingCall();
        if (call == null) {
            return;
        }
        CallSession active = callManager.getActiveCall();
        // The active call is held first, so that two calls are never live at once after answering.
        if (active != null) {
            active.hold();
        }
        // The ringtone is stopped and the call marked handled before the engine is asked, so
        // ringing stops even if answering fails.
        call.getRingtone().stop();
        call.setRingingHandled(true);
        try {
            // The session id is a decimal string; an engine failure is only logged.
            VoipContext.getInstance().answerCall(Long.parseLong(call.getId()));
        } catch (AccountException e) {
            Logger.error(TAG, "answer failed: " + e.getMessage());
        }
    }

    public void enableSpeaker(Context context) {
        // Mode 3 is the value this class uses for speaker on, and disableSpeaker sets 1.
        CallAudioController.getInstance().setAudioMode(context, 3);
    }

    public void disableSpeaker(Context context) {
        CallAudioController.getInstance().setAudioMode(context, 1);
    }

    /**
     * Follows a change of the calls: the app enters the in-call mode and the headset is set up for the
     * new state, or both are left and the audio reset when the last call ended. With showInCallScreen the in-call screen is opened,
     * with stopRinging the ringing call is silenced.
     */
    public void updateInCallState(boolean showInCallScreen, boolean stopRinging) {
        Context context = ValnorelApp.getContext();
        int state = getInCallState();
        // The switch into or out of in-call mode only runs when the code differs from the last one
        // seen.
        if (state != inCallState) {
            inCallState = state;
            if (state == 1) {
                ValnorelApp.exitInCall();
                DefaultBluetoothManager.getInstance().terminate(context);
                CallAudioController.getInstance().setAudioMode(context, 1, false, true);
                Notifier.cancelNotification(context);
            } else {
                // The check keeps a move between two non-idle codes, such as 2 to 3 after
                // answering, from entering in-call mode again.
                if (!ValnorelApp.isInCall()) {
                    ValnorelApp.enterInCall();
                }
                // Bluetooth is set up again on every non-idle change, given the new code, for
                // example once when a call rings and again when it is answered.
                DefaultBluetoothManager.getInstance().initialize(context, state);
            }
        }
        // Silencing does not depend on whether the state changed.
        if (stopRinging) {
            CallSession ringing = CallManager.getInstance().getRingingCall();
            if (ringing != null) {
                ringing.getRingtone().stop();
            }
        }
        // With no calls left, the screen is not opened even when asked.
        if (showInCallScreen && state != 1) {
            Intent intent = new Intent(context, InCallActivity.class);
            // NEW_TASK is needed because the start comes from the application context, not an
            // activity; SINGLE_TOP reuses an in-call screen already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    public void addListener(AudioRouteListener listener) {
        audioListeners.add(listener);
    }

    public void addListener(AudioModeListener listener) {
        audioListeners.add(listener);
    }

    public void addListener(AudioStateListener listener) {
        audioListeners.add(listener);
    }

    public void addListener(AudioDeviceListener listener) {
        audioListeners.add(listener);
    }

    public void removeListener(AudioRouteListener listener) {
        audioListeners.remove(listener);
    }

    public void removeListener(AudioModeListener listener) {
        audioListeners.remove(listener);
    }

    public void removeListener(AudioStateListener listener) {
        audioListeners.remove(listener);
    }

    public void removeListener(AudioDeviceListener listener) {
        audioListeners.remove(listener);
    }

    /**
     * The voicemail notification with the number of new messages.
     */
    public void showNotification(int newMessages) {
        Context context = ValnorelApp.getContext();
        // Channels exist only from Android O on; creating the same channel id again leaves the
        // existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(VOICEMAIL_CHANNEL,
                    context.getString(R.string.voicemail_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // newMessages picks the plural form and also fills its placeholder; setNumber sets the
        // count shown by the launcher.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, VOICEMAIL_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_voicemail)
                .setContentTitle(context.getString(R.string.voicemail_channel_name))
                .setContentText(context.getResources().getQuantityString(R.plurals.voicemail_new_messages,
                        newMessages, newMessages))
                .setNumber(newMessages);
        NotificationManagerCompat.from(context).notify(VOICEMAIL_NOTIFICATION_ID, builder.build());
    }

    public void clearNotification() {
        NotificationManagerCompat.from(ValnorelApp.getContext()).cancel(VOICEMAIL_NOTIFICATION_ID);
    }
}
