package valnorel;

/**
 * A call whose resources are to be released.
 */
public class CallClearEvent {
    private final CallSession call;

    public CallClearEvent(CallSession call) {
        this.call = call;
    }

    public CallSession getCall() {
        return call;
    }
}
