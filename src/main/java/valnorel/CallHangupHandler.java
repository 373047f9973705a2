package valnorel;

/**
 * Hangs up a call on the app's own behalf.
 */
public class CallHangupHandler {
    private final CallSession call;

    public CallHangupHandler(CallSession call) {
        this.call = call;
    }

    public void handle() {
        CallSession.of(call).hangup();
    }
}
