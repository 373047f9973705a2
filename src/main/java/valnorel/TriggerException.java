package valnorel;

/**
 * A trigger that could not run; the others still run.
 */
public class TriggerException extends Exception {
    public TriggerException(String message) {
        super(message);
    }
}
