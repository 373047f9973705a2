package valnorel;

/**
 * Receives diagnostic messages and can export them as text; an implementation may return null.
 */
public interface ExportableLogger {

    /**
     * Logs a message
     *
     * @param caller  -- the name of the caller
     * @param message -- the message to log
     */
    void log(String caller, String message);

    /**
     * Exports the logged messages
     *
     * @return -- a string representing the exported log
     * @throws ExportException -- an exception which declares the reason of the failed
     *                         export
     */
    String export() throws ExportException;
}
