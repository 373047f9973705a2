package valnorel;

/**
 * The engine held the call on this app's request.
 */
public class DialingState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        call.setOnHold(true);
        call.setState(6);
        callManager.updateCall(call);
    }
}
