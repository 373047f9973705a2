package valnorel;

import android.util.Log;

/**
 * Debug output switches, read from the log level of the "Valnorel" tag
 * (adb shell setprop log.tag.Valnorel DEBUG or VERBOSE).
 */
public final class DebugFlags {

    private static final String TAG = "Valnorel";

    private DebugFlags() {
    }

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isDebug() {
        return isEnabled();
    }

    public static boolean isDebugEnabled() {
        return isEnabled();
    }

    public static boolean isLoggingEnabled() {
        return isEnabled();
    }

    public static boolean isVerbose() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static boolean isVerboseEnabled() {
        return isVerbose();
    }

    public static boolean isVerboseLoggingEnabled() {
        return isVerbose();
    }

    public static boolean isVideoLoggingEnabled() {
        return isVerbose();
    }
}
