/*
 * Reads the auto-answer settings from the default shared preferences and can reset them to the app
 * config values. Each getter falls back to a config entry when its key has never been stored.
 * ensureDefaultSettings writes those same config values over the three stored settings unless the
 * keep-settings flag is on, so any earlier user choice is replaced. Every method resolves its key
 * through the Context held by ValnorelApp, so that Context must already be available.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

public class AutoAnswerSettings {

    /**
     * Holds only static methods and is never instantiated.
     */
    private AutoAnswerSettings() {}

     /**
     * Returns seconds until call will be "automatically answered".
     */
    public static int getAnswerAfterSeconds() {
        // The delay is stored as text, so Integer.valueOf parses it. For example, "15" yields 15.
        // An empty or non-numeric stored value throws NumberFormatException.
        Context context = ValnorelApp.getContext();
        String key = context.getString(R.string.pref_key_answer_after);
        String defaultValue = ConfigFactory.getConfig().getString(704);
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue));
    }

    public static boolean isAutoAnswerEnabled() {
        Context context = ValnorelApp.getContext();

        String key = context.getString(R.string.pref_key_auto_answer_incoming_calls);
        boolean defaultValue = ConfigFactory.getConfig().getBoolean(701);

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static boolean isInstantAutoAnswerEnabled() {
        Context context = ValnorelApp.getContext();

        String key = context.getString(R.string.pref_key_instant_auto_answer);
        boolean defaultValue = ConfigFactory.getConfig().getBoolean(702);

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void ensureDefaultSettings() {
        // With keep-settings off, all three auto-answer values go back to the config defaults.
        // With it on, nothing is written.
        if (!isKeepSettingsAfterRestart()) {
            writeDefaultSettings();
        }
    }

    private static boolean isKeepSettingsAfterRestart() {
        Context context = ValnorelApp.getContext();

        String key = context.getString(R.string.pref_key_keep_settings_after_restart);
        boolean defaultValue = ConfigFactory.getConfig().getBoolean(703);

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Writes the same config entries the getters use as fallbacks, so after a reset each getter
     * returns its config value. apply() updates the in-memory preferences at once, so a read right
     * after sees the new values.
     */
    private static void writeDefaultSettings() {
        Context context = ValnorelApp.getContext();

        String isAutoAnswerEnabledKey = context.getString(R.string.pref_key_auto_answer_incoming_calls);
        String isInstantAutoAnswerEnabledKey = context.getString(R.string.pref_key_instant_auto_answer);
        String secondsUntilAutoAnswerKey = context.getString(R.string.pref_key_answer_after);

        boolean isAutoAnswerEnabled = ConfigFactory.getConfig().getBoolean(701);
        boolean isInstantAutoAnswerEnabled = ConfigFactory.getConfig().getBoolean(702);
        String secondsUntilAutoAnswerValue = ConfigFactory.getConfig().getString(704);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(isAutoAnswerEnabledKey, isAutoAnswerEnabled);
        editor.putBoolean(isInstantAutoAnswerEnabledKey, isInstantAutoAnswerEnabled);
        editor.putString(secondsUntilAutoAnswerKey, secondsUntilAutoAnswerValue);

        editor.apply();
    }
}
