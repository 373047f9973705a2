/*
 * Builds one line of app and device facts and writes it to the engine's log through VoipContext;
 * an engine failure is only logged.
 */
package valnorel;

import android.os.Build;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Writes the app and device facts into the engine's debug log, ahead of sending it.
 */
public final class LogMetrics {

    private LogMetrics() {
    }

    public static void collect() {
        ValnorelApp app = ValnorelApp.getInstance();
        // The line has the form "app <package> <version>; Android <release> (<sdk>); <maker>
        // <model>; memory <n> KiB". totalMemory is the heap the runtime has reserved, so 8388608
        // bytes shows as 8192 KiB.
        String metrics = "app " + app.getPackageName() + " " + app.version
                + "; Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                + "; " + Build.MANUFACTURER + " " + Build.MODEL
                + "; memory " + Runtime.getRuntime().totalMemory() / 1024 + " KiB";
        try {
            VoipContext.getInstance().logToStack(metrics);
        } catch (AccountException e) {
            Logger.log("LogMetrics", e.getMessage());
        }
    }
}
