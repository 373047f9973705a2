package valnorel;

/**
 * A call this app placed: dialing (4), or dialing beside calls already up (5). It joins the manager
 * once, whether the engine reports it as starting or as outgoing, and opens the in-call screen.
 */
public class OutgoingStateSelector implements CallStateFactory {
    private final int state;

    private OutgoingStateSelector(int state) {
        this.state = state;
    }

    public static CallStateFactory select(CallManager callManager) {
        return new OutgoingStateSelector(callManager.hasActiveCalls() ? 5 : 4);
    }

    @Override
    public void apply(CallManager callManager, CallSession call) {
        if (callManager.getCall(call.getId()) != null) {
            return;
        }
        call.setState(state);
        callManager.addCall(call);
        callManager.updateCall(call);
        IncomingCallHandler.getInstance().updateInCallState(true, false);
    }
}
