/*
 * Wraps a CallSession as one conference entry, passing the hold state and hold or unhold straight
 * to the session; the entry counts as active when the session reports itself connected.
 */
package valnorel;

/**
 * One call of the conference.
 */
public class CallItem {
    private final CallSession call;

    CallItem(CallSession call) {
        this.call = call;
    }

    public String getCallId() {
        return call.getId();
    }

    public boolean isOnHold() {
        return call.isOnHold();
    }

    boolean isActive() {
        return call.isConnected();
    }

    public void hold() {
        call.hold();
    }

    public void unhold() {
        call.unhold();
    }
}
