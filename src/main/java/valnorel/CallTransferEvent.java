package valnorel;

/**
 * A call was replaced by a transfer.
 */
public class CallTransferEvent {
    private final CallSession call;

    public CallTransferEvent(CallSession call) {
        this.call = call;
    }

    public CallSession getCall() {
        return call;
    }
}
