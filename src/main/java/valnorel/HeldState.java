package valnorel;

/**
 * The call is held: on this app's request, or else by the far end.
 */
public class HeldState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        if (call.isHoldRequested()) {
            call.setOnHold(true);
        } else {
            call.setRemoteHeld(true);
        }
        call.setState(6);
        callManager.updateCall(call);
    }
}
