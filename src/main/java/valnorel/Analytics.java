/*
 * Gates log lines on a boolean preference. setEnabled stores it, and logEvent reads it on every
 * call, so a change applies from the next event.
 */
package valnorel;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

/**
 * Usage events, kept only when the user allowed analytics; they go to the app's log.
 */
public final class Analytics {

    private static final String KEY_ENABLED = "analytics_enabled";

    private Analytics() {
    }

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static boolean isEnabled(Context context) {
        // Off until setEnabled(true) is called, so nothing is logged before that.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, false);
    }

    public static void logEvent(Context context, String name) {
        logEvent(context, name, null);
    }

    public static void logEvent(Context context, String name, Bundle params) {
        if (isEnabled(context)) {
            // Params are appended through Bundle.toString; with no bundle only the name is logged.
            Logger.log("Analytics", name + (params == null ? "" : " " + params));
        }
    }
}
