/*
 * Fills the crash report JSON for one uncaught exception, using the thread and throwable given
 * when the collector was built.
 */
package valnorel;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An uncaught exception: time "6", thread "7" and stack trace "8".
 */
public class JavaCrashCollector extends CrashCollector {

    private final Thread thread;
    private final Throwable throwable;

    public JavaCrashCollector(Thread thread, Throwable throwable) {
        this.thread = thread;
        this.throwable = throwable;
    }

    @Override
    protected void collect(Context context, JSONObject json) throws JSONException {
        // The time is in whole seconds, so for example 1700000000123 ms becomes 1700000000.
        json.put("6", System.currentTimeMillis() / 1000);
        json.put("7", thread.getName());
        // getStackTraceString includes the causes of the throwable as well.
        json.put("8", Log.getStackTraceString(throwable));
    }
}
