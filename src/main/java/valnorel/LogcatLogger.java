/*
 * Writes each message to logcat at debug level and keeps nothing, so export returns null.
 */
package valnorel;

import android.util.Log;

public class LogcatLogger implements ExportableLogger {
    @Override
    public synchronized void log(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public String export() throws ExportException {
        // nothing to do here
        return null;
    }
}
