/*
 * Reacts to the device's telephony call state so that the app's own calls give way to a cellular
 * call. When the phone goes off hook, it holds the active call from CallManager, or if there is
 * none, the active call from CallRegistry. It records that call's id in heldCallId, and when the
 * phone is idle again it tries to resume that id in both places. While a cellular call rings and
 * an app call exists, a ToneRunner plays; idle and off-hook both stop it. Events arrive only after
 * startListening registers the listener, and are acted on only while the app and PollEventsService
 * are both running.
 */
package valnorel;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valnorel.android.phone.PollEventsService;

/**
 * This class listens for call state changes and puts
 * calls on hold/resumes them accordingly
 */
public class CallStateListener extends PhoneStateListener {
    /**
     * Set by a successful hold and cleared on the next idle event; without it, every idle event
     * would try to resume a call.
     */
    private boolean callHeld = false;
    private CallManager callManager = CallManager.getInstance();
    private CallRegistry callRegistry = CallRegistry.getInstance();
    /**
     * Id of the last call put on hold, starting at "-1". Both resume methods look up the same id,
     * because the code does not record whether CallManager or CallRegistry supplied it.
     */
    private String heldCallId = "-1";
    /**
     * Keeps startListening from registering twice; stopListening clears it without checking it.
     */
    private boolean listening = false;
    private TelephonyManager telephonyManager;
    private ToneRunner toneRunner;

    public CallStateListener(Context context) {
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (DebugFlags.isDebugEnabled()) {
            Logger.log("PhoneStateListenerCallState", "Create PhoneStateListenerCallState object.");
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (DebugFlags.isDebugEnabled()) {
            Logger.log("PhoneStateListenerCallState", Logger.format("onCallStateChanged: state=%s", state));
        }

        // If either check fails, the state change is ignored completely, including the tone stop.
        if (PhoneUtils.isAppRunning() && PollEventsService.isRunning()) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callHeld)
                    {
                        //telephony call finished, following things are happened:
                        // - resume previously held call
                        // - resume registered call
                        resumeHeldCall();
                        resumeRegisteredCall();
                        callHeld = false;
                    }
                    // Stopped whether or not a call was held, so a ring that ends unanswered also
                    // silences the tone.
                    stopRingTone();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A CallManager call takes priority; the registry call is held only when
                    // CallManager has no active call, so each off-hook event holds at most one
                    // call.
                    if (hasActiveSipCall()) {
                        holdActiveCall();
                    } else if (hasRegisteredCall()) {
                        holdRegisteredCall();
                    }
                    stopRingTone();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // The tone plays only if the app already has a call; a cellular ring with no
                    // app call stays silent here.
                    if (hasActiveSipCall() || hasRegisteredCall()) {
                        startRingTone();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void startListening() {
        if (!listening) {
            if (DebugFlags.isDebugEnabled()) Logger.log("PhoneStateListenerCallState", "Start call state listener.");
            telephonyManager.listen(this, LISTEN_CALL_STATE);
            listening = true;
        }
    }

    public void stopListening() {
        if (DebugFlags.isDebugEnabled()) Logger.log("PhoneStateListenerCallState", "Stop call state listener.");
        telephonyManager.listen(this, LISTEN_NONE);
        listening = false;
    }

    private void resumeHeldCall()
    {
        CallSession callSession = callManager.getCall(heldCallId);
        // Unholds only when the session exists and reports state 6; an unknown id or any other
        // state leaves it untouched.
        if (callSession != null && callSession.getState() == 6) {
            callSession.unhold();
        }
    }

    private void holdActiveCall()
    {
        CallSession callSession = callManager.getActiveCall();
        if (callSession != null) {
            callSession.hold();
            callHeld = true;
            heldCallId = callSession.getId();
        }
    }

    private void resumeRegisteredCall() {
        //resume previously held registered call
        CallItem callItem = callRegistry.getCall(heldCallId);
        // The registry item is unheld only if it exists under the remembered id and reports that
        // it is on hold.
        if (callItem != null && callItem.isOnHold()) {
            callItem.unhold();
        }
    }

    private void holdRegisteredCall() {
        //hold registered call if sip call is not active
        CallItem callItem = callRegistry.getActiveCall();
        if (callItem != null) {
            callItem.hold();
            callHeld = true;
            heldCallId = callItem.getCallId();
        }
    }

    private boolean hasActiveSipCall() {
        return callManager.getActiveCall() != null;
    }

    private boolean hasRegisteredCall() {
        return callRegistry.getActiveCall() != null;
    }

    private void startRingTone()
    {
        toneRunner = new ToneRunner(1);
        toneRunner.start();
    }

    private void stopRingTone()
    {
        if (toneRunner != null) {
            // Clearing the field turns later stop calls into no-ops until a new tone starts.
            toneRunner.stop();
            toneRunner = null;
        }
    }
}
