package valnorel;

/**
 * Moves a call to the state an engine call event brings, and tells the manager.
 */
public interface CallStateFactory {
    void apply(CallManager callManager, CallSession call);
}
