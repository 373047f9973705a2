package valnorel;

/**
 * The far end put the call on hold.
 */
public class ProceedingState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        call.setRemoteHeld(true);
        call.setState(6);
        callManager.updateCall(call);
    }
}
