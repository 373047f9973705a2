/*
 * Checked exception for a report that cannot be loaded, built or stored. Its constructor is
 * package-private.
 */
package valnorel;

public class ReportException extends Exception {

    ReportException(String detailMessage) {
        super(detailMessage);
    }

}
