package valnorel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zoiperpremium.android.app.R;

import java.io.File;

/**
 * First-start setup: the app's storage folders ("set up"), and the preference defaults that come
 * from the configuration rather than the preference screens ("configured").
 */
public class SetupHelper {

    private static final String KEY_SET_UP = "setup_helper_set_up";
    private static final String KEY_CONFIGURED = "setup_helper_configured";

    public boolean isSetUp(Context context) {
        return prefs(context).getBoolean(KEY_SET_UP, false);
    }

    /**
     * Creates the app's folders; marked done only when they all exist.
     */
    public void setUp(Context context) {
        StoragePaths paths = StoragePathsKt.getStoragePaths();
        boolean done = mkdirs(paths.getBasePath());
        if (paths.hasExternalStorage()) {
            done &= mkdirs(paths.getLogPath()) & mkdirs(paths.getDumpDescriptorPath())
                    & mkdirs(paths.getCallRecordingsPath());
        }
        if (done) {
            prefs(context).edit().putBoolean(KEY_SET_UP, true).apply();
        }
    }

    public boolean isConfigured(Context context) {
        return prefs(context).getBoolean(KEY_CONFIGURED, false);
    }

    /**
     * Writes the configured defaults of the background and Wi-Fi settings, unless the user set
     * them.
     */
    public void configure(Context context) {
        AppConfig config = ConfigFactory.getConfig();
        SharedPreferences preferences = prefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        String runInBackground = context.getString(R.string.pref_key_run_in_background);
        if (!preferences.contains(runInBackground)) {
            editor.putBoolean(runInBackground, config.getBoolean(1106));
        }
        String keepWifi = context.getString(R.string.pref_key_keep_alive_wifi);
        if (!preferences.contains(keepWifi)) {
            editor.putBoolean(keepWifi, config.getBoolean(1104));
        }
        editor.putBoolean(KEY_CONFIGURED, true).apply();
    }

    private static boolean mkdirs(String path) {
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
