package valnorel;

/**
 * A QR or provisioning text that cannot be used; the message is shown to the user.
 */
public class QrUrlException extends Exception {
    public QrUrlException(String message) {
        super(message);
    }
}
