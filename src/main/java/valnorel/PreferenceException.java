package valnorel;

/**
 * Thrown when a stored preference cannot be read or written as the requested type.
 */
public class PreferenceException extends Exception {
    public PreferenceException(String message) {
        super(message);
    }
}
