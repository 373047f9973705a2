package valnorel;

/**
 * The far end of an outgoing call is ringing.
 */
public class ProceedingState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        call.setState(7);
        callManager.updateCall(call);
    }
}
