/*
 * Fills a log report with the time in seconds under "6" and the output of logcat for this process
 * under "9", or under "10" the reason logcat could not be started.
 */
package valnorel;

import android.content.Context;
import android.os.Process;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A log report: the app's logcat output (key "9"); where logcat cannot be read, why (key "10").
 */
public class LogCollector extends CrashCollector {

    @Override
    protected void collect(Context context, JSONObject json) throws JSONException {
        json.put("6", System.currentTimeMillis() / 1000);
        try {
            // -d dumps the buffered log and exits so the read ends, -v time prefixes timestamps,
            // and --pid keeps only this process's lines.
            java.lang.Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time",
                    "--pid=" + Process.myPid()).redirectErrorStream(true).start();
            json.put("9", FileUtilsImpl.readText(logcat.getInputStream()));
        } catch (IOException e) {
            json.put("10", "logcat unavailable: " + e.getMessage());
        }
    }
}
