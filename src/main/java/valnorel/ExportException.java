package valnorel;

/**
 * Thrown by ExportableLogger.export, with the reason for the failed export.
 */
public class ExportException extends Exception {
    public ExportException(String message) {
        super(message);
    }
}
