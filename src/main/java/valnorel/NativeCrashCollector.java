/*
 * Adds a native crash's time, id, dump path and three log names to the crash report JSON under
 * numeric string keys. Each value is written as given at construction.
 */
package valnorel;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native crash: time "6", id "7", the dump's local path "16" (taken out before sending) and
 * the names of the logs written at the crash.
 */
public class NativeCrashCollector extends CrashCollector {

    private final long time;
    private final long id;
    private final String dumpPath;
    private final String appLogName;
    private final String libraryLogName;
    private final String libraryLogNameOld;

    public NativeCrashCollector(long time, long id, String dumpPath) {
        // Empty strings keep keys 17 to 19 present in the JSON, since JSONObject.put with a null
        // value removes the key instead.
        this(time, id, dumpPath, "", "", "");
    }

    public NativeCrashCollector(long time, long id, String dumpPath, String appLogName,
                                String libraryLogName, String libraryLogNameOld) {
        this.time = time;
        this.id = id;
        this.dumpPath = dumpPath;
        this.appLogName = appLogName;
        this.libraryLogName = libraryLogName;
        this.libraryLogNameOld = libraryLogNameOld;
    }

    @Override
    protected void collect(Context context, JSONObject json) throws JSONException {
        json.put("6", time);
        json.put("7", id);
        json.put("16", dumpPath);
        json.put("17", appLogName);
        json.put("18", libraryLogName);
        json.put("19", libraryLogNameOld);
    }
}
