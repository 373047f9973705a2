package valnorel;

/**
 * Thrown by Logger2.export, with the reason for the failed export.
 */
public class ExportException extends Exception {
    public ExportException(String message) {
        super(message);
    }
}
