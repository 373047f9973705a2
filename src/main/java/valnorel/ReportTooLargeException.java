package valnorel;

/**
 * A report over the size the report server accepts; it is deleted instead of retried.
 */
public class ReportTooLargeException extends Exception {

    public ReportTooLargeException(String message) {
        super(message);
    }
}
