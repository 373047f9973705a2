package valnorel;

/**
 * A call from the far end rings: it joins the manager, rings and opens the in-call screen.
 */
public class IncomingCallState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        if (callManager.getCall(call.getId()) != null) {
            return;
        }
        call.setState(3);
        callManager.addCall(call);
        call.getRingtone().start();
        callManager.updateCall(call);
        IncomingCallHandler.getInstance().updateInCallState(true, false);
    }
}
