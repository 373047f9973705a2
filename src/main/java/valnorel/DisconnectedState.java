package valnorel;

/**
 * The call ended: it is cleaned up and leaves the manager.
 */
public class DisconnectedState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        new CallCleaner().clean(new CallClearEvent(call));
        call.terminate();
        callManager.updateCall(call);
    }
}
