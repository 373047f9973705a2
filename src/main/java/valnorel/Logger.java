/*
 * Static wrappers over android.util.Log at info, debug, warn and error level, plus a stack dump at
 * debug level and locale-fixed formatting.
 */
package valnorel;

import android.util.Log;

import java.util.Locale;

/**
 * The app's log: every message goes to logcat under the caller's tag.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log always gets a string.
        Log.i(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logStackTrace(String tag) {
        // A fresh Throwable captures the stack at this call, so the trace shows who called
        // logStackTrace.
        Log.d(tag, Log.getStackTraceString(new Throwable()));
    }

    public static String format(String format, Object... args) {
        // Locale.US keeps digits and decimal marks the same whatever the device language.
        return String.format(Locale.US, format, args);
    }
}
