/*
 * A placeholder report built with null context and null contents. send returns false and getType
 * returns null.
 */
package valnorel;

public final class NullReport extends CrashReport {

    @Override
    public boolean send() throws ReportTooLargeException {
        return false;
    }

    @Override
    protected String getType() {
        return null;
    }

    protected NullReport() {
        super(null, null);
    }

}
