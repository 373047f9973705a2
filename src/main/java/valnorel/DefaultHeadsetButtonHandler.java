/*
 * Decides what a headset audio disconnect means for calls. classifyAudioEvent screens each event
 * against block flags, Bluetooth availability, cellular activity and device class. A VALID event
 * becomes a call action chosen by the UI call state, and the result tells BluetoothHeadsetManager
 * how to restore audio routing. buttonBlocked follows the headset lifecycle. It is set on
 * disconnect, terminate or suppression, and cleared on connect, audio connect, initialize and
 * after every audio-disconnect event.
 */
package valnorel;

import android.bluetooth.BluetoothClass;

public class DefaultHeadsetButtonHandler extends HeadsetState {

    /**
     * VALID may trigger a call action. IGNORED leaves routing at its default. IGNORED_RECONNECT
     * asks for Bluetooth audio to be restarted.
     */
    enum Verdict {VALID, IGNORED, IGNORED_RECONNECT}
    private boolean buttonBlocked;

    DefaultHeadsetButtonHandler() {
        super();
    }

    /**
     * For example, in state 2 (ringing) a VALID event answers the call and returns NO_UI_CHANGE.
     * In a state without an action a VALID event returns DEFAULT. IGNORED_RECONNECT is the only
     * verdict that produces RECONNECT.
     */
    @Override
    public HeadsetState.ActionResult onAudioStateChanged(BluetoothHeadsetManager btManager) {

        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothButtonDefault", "onAudioDisconnected: ");
        }

        boolean buttonTransmitted = false;
        Verdict verdict = classifyAudioEvent(btManager);
        if (verdict.equals(Verdict.VALID)) {
            buttonTransmitted = handleButtonClick();
        }

        // Cleared after every event, so a suppression or block covers one audio disconnect at
        // most.
        buttonBlocked = false;

        if (buttonTransmitted) {
            return HeadsetState.ActionResult.NO_UI_CHANGE;
        } else {
            switch (verdict) {
                case VALID:
                    return HeadsetState.ActionResult.DEFAULT;
                case IGNORED:
                    return HeadsetState.ActionResult.DEFAULT;
                case IGNORED_RECONNECT:
                    return HeadsetState.ActionResult.RECONNECT;
                default:
                    return HeadsetState.ActionResult.DEFAULT;
            }
        }
    }

    @Override
    public void onAudioConnected() {
        buttonBlocked = false;
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothButtonDefault", "onAudioConnected: ");
        }

    }

    @Override
    public void onStateDisconnected() {
        buttonBlocked = true;
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothButtonDefault", "onStateDisconnected: ");
        }
    }

    @Override
    public void onStateConnected() {
        buttonBlocked = false;
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothButtonDefault", "onStateConnected: ");
        }
    }

    @Override
    public void onInitialize() {
        buttonBlocked = false;
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothButtonDefault", "onInitialize: ");
        }
    }

    @Override
    public void onTerminate() {
        buttonBlocked = true;
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothButtonDefault", "onTerminate: ");
        }
    }

    private Verdict classifyAudioEvent(BluetoothHeadsetManager manager) {
        // The checks run in order, and the first that matches decides. For example, a blocked
        // handler returns IGNORED even when Bluetooth is unavailable.
        if (buttonBlocked) {
            return Verdict.IGNORED;
        }

        // Bluetooth that is unavailable or locked asks for a reconnect instead of acting on the
        // button.
        if (!isBluetoothUsable() || isBluetoothBlocked()) {
            return Verdict.IGNORED_RECONNECT;
        }

        // An ongoing or ringing cellular call means the link change is not taken as a button
        // press.
        boolean phoneInUse = manager.isPhoneInCall() || manager.isPhoneRinging();

        if (phoneInUse) {
            return Verdict.IGNORED;
        }

        if (!manager.isDeviceConnected()) {
            return Verdict.IGNORED;
        }

        // This repeats BluetoothHeadsetManager's audio-device check on the connected device, so
        // wearables and computers never trigger actions.
        boolean notHeadset = manager.hasMajorDeviceClass(manager.getConnectedDevice(), BluetoothClass.Device.Major.WEARABLE) ||
                manager.hasMajorDeviceClass(manager.getConnectedDevice(), BluetoothClass.Device.Major.COMPUTER);

        return !notHeadset ? Verdict.VALID : Verdict.IGNORED;
    }

    /**
     * Returns true once an action has been queued, even though the action itself runs later on the
     * main thread. States 3, 5 and 2 are the only ones with an action, and any other state returns
     * false.
     */
    private boolean handleButtonClick() {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothButtonDefault", "handleButtonClick:  ui call state: " + getUiCallState());
        }

        switch (getUiCallState()) {

            case 3:
                getActions().hangupActiveCall();
                return true;
            case 5:
                getActions().hangupOutgoingCall();
                return true;
            case 2:
                getActions().answerCall();
                return true;
        }

        return false;
    }

    void suppressButtonEvents() {
        buttonBlocked = true;
    }
}
