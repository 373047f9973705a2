/*
 * Carries out headset-button call actions against CallManager, CallAudioController and
 * IncomingCallHandler. Each action logs on the calling thread and then posts its work to the main
 * looper, so it takes effect later, in the order the actions were posted. An action whose target
 * call is absent at run time does nothing.
 */
package valnorel;

import android.content.Context;
import android.os.Handler;

import com.valnorel.android.phone.ValnorelApp;

public class DefaultCallActions implements CallActions {

    /**
     * Reads the application context when the object is built, so ValnorelApp must already be set
     * up.
     */
    private final Context context = ValnorelApp.getContext();
    /**
     * Needs ValnorelApp's context at construction. HeadsetState builds one instance per state
     * object.
     */
    private final Handler handler = new Handler(context.getMainLooper());

    /**
     * Returns at once. The action runs later on the main thread, after anything already queued.
     */
    private void runOnMainThread(Runnable action) {
        handler.post(action);
    }

    public void setMuted(boolean mute) {
        if (DebugFlags.isEnabled()) {
            Logger.log("CallActionsDefault","mute: " + mute);
        }

        // The audio mode is read inside the posted task, so mute is applied to the mode current at
        // run time.
        runOnMainThread(() -> {
            int audioMode = CallAudioController.getInstance().getAudioMode();
            CallAudioController.getInstance().setAudioMode(context, audioMode, mute, true);
        });
    }

    public void toggleMute() {
        if (DebugFlags.isEnabled()) {
            Logger.log("CallActionsDefault", "mute: " );
        }

        // The mute state is read on the calling thread, before the posted setMuted task runs.
        boolean isMuted = CallAudioController.getInstance().isMuted();
        setMuted(!isMuted);
    }

    public void hangupActiveCall() {
        if (DebugFlags.isEnabled()) {
            Logger.log("CallActionsDefault","hangupActiveCall: " );
        }

        runOnMainThread(() -> {
            // Each hangup looks the call up only when the task runs, so a call that ended in the
            // meantime is skipped.
            CallSession call = CallManager.getInstance().getActiveCall();
            if (call != null) {
                CallSession.of(call).hangup();
            }
        });
    }

    public void hangupIncomingCall() {
        if (DebugFlags.isEnabled()) {
            Logger.log("CallActionsDefault", "hangupIncomingCall: " );
        }

        runOnMainThread(() -> {
            CallSession call = CallManager.getInstance().getIncomingCall();
            if (call != null) {
                CallSession.of(call).hangup();
            }
        });
    }

    public void hangupOutgoingCall() {
        if (DebugFlags.isEnabled()) {
            Logger.log("CallActionsDefault", "hangupOutgoingCall: " );
        }

        runOnMainThread(() -> {
            CallSession call = CallManager.getInstance().getOutgoingCall();
            if (call != null) {
                CallSession.of(call).hangup();
            }
        });
    }

    public void answerCall() {
        if (DebugFlags.isEnabled()) {
            Logger.log("CallActionsDefault", "answerCall: " );
        }

        runOnMainThread(() -> IncomingCallHandler.getInstance().answer(context));
    }

    public void toggleHold() {
        if (DebugFlags.isEnabled()) {
            Logger.log("CallActionsDefault", "hold: " );
        }

        runOnMainThread(() -> {
            CallSession call = CallManager.getInstance().getCurrentCall();
            if (call != null) {
                // A call held either locally or by the remote side is resumed. Otherwise it is put
                // on hold.
                boolean onHold = call.isOnHold() || call.isRemoteHeld();
                if (onHold) {
                    call.unhold();
                } else {
                    call.hold();
                }
            }
        });
    }

    public void stopRinging() {
        if (DebugFlags.isEnabled()) {
            Logger.log("CallActionsDefault", "stopRinging: " );
        }

        runOnMainThread(() -> {
            // Only the incoming call's ringtone is stopped, and the call itself is left untouched.
            CallSession call = CallManager.getInstance().getIncomingCall();
            if (call != null) {
                call.getRingtone().stop();
            }
        });
    }
}
