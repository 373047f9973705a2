package valnorel;

/**
 * Thrown by CallRegistry.add for a call that cannot join the conference.
 */
public class ConferenceException extends Exception {
    public ConferenceException(String message) {
        super(message);
    }
}
