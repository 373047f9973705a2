/*
 * Base for headset button handlers. It keeps the UI call state, offers one DefaultCallActions per
 * instance and has no-op lifecycle hooks. BluetoothHeadsetManager calls these hooks on connect,
 * disconnect, audio, initialize and terminate events. transitionTo carries the call state over
 * when one handler replaces another.
 */
package valnorel;

public abstract class HeadsetState {
    /**
     * Tells BluetoothHeadsetManager how to route audio after an audio disconnect. SKIP makes it
     * change nothing.
     */
    public enum ActionResult {
        DEFAULT,
        NO_UI_CHANGE,
        SKIP,
        RECONNECT}

    // ui call state: 2 ringing, 3 active, 5 outgoing
    protected int callState;
    /**
     * Built together with each state object, so a DefaultCallActions and its main-thread Handler
     * are created per instance.
     */
    private final DefaultCallActions actions = new DefaultCallActions();

    protected HeadsetState(){
    }

    int getUiCallState() {
        return callState;
    }

    protected DefaultCallActions getActions() {
        return actions;
    }

    protected boolean isOutgoingState() {
        return callState == 5;
    }

    protected boolean isActiveState() {
        return callState == 3;
    }

    protected boolean isRingingState() {
        return callState == 2;
    }

    void setCallState(int value) {
        callState = value;
    }

    public boolean isBluetoothUsable() {
        return CallAudioController.getInstance().isBluetoothAvailable();
    }

    public boolean isBluetoothBlocked() {
        return CallAudioController.getInstance().isBluetoothLocked();
    }

    /**
     * Classes are compared exactly, so a subclass counts as different. For example, a state of 3
     * is copied into a new handler of another class.
     */
    final HeadsetState transitionTo(HeadsetState newState){
        if (!getClass().equals(newState.getClass())){
            newState.setCallState(getUiCallState());
            return newState;
        } else {
            return this;
        }
    }

    /**
     * By default an audio disconnect takes no action and asks for default routing.
     */
    public HeadsetState.ActionResult onAudioStateChanged(BluetoothHeadsetManager btManager) {
        return HeadsetState.ActionResult.DEFAULT;
    }

    public void onAudioConnected() {
        // nothing by default
    }

    public void onStateDisconnected() {
        // nothing by default
    }

    public void onStateConnected() {
        // nothing by default
    }

    public void onInitialize() {
        // nothing by default
    }

    public void onTerminate() {
        // nothing by default
    }
}
