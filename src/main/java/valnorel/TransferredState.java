package valnorel;

/**
 * The call was replaced by another one (its transfer completed); the engine ends it later.
 */
public class TransferredState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        call.setTransferred(true);
        callManager.updateCall(call);
    }
}
