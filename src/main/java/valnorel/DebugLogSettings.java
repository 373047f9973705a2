package valnorel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

/**
 * The diagnostics settings (debug log on, size limit, diagnostics shown) and whether the engine's
 * log is running now.
 */
public final class DebugLogSettings {

    private static volatile boolean resipLogRunning;

    private DebugLogSettings() {
    }

    public static boolean isDebugLogEnabled() {
        return getBoolean(R.string.pref_key_enable_debug_log, false);
    }

    public static boolean isLogSizeLimited() {
        return getBoolean(R.string.pref_key_limit_debug_log_file_length, true);
    }

    public static boolean isResipLogRunning() {
        return resipLogRunning;
    }

    public static void setResipLogRunning(boolean running) {
        resipLogRunning = running;
    }

    /**
     * Shows or hides the diagnostics settings (the debug unlock code shows them).
     */
    public static void setDiagnosticsEnabled(boolean enabled) {
        Context context = ValnorelApp.getContext();
        prefs().edit().putBoolean(context.getString(R.string.pref_key_show_diagnostics), enabled).apply();
    }

    private static boolean getBoolean(int keyRes, boolean defaultValue) {
        return prefs().getBoolean(ValnorelApp.getContext().getString(keyRes), defaultValue);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext());
    }
}
