/*
 * Compares the stored version code with the installed one. shouldRun tells whether this version
 * has not yet been recorded, and onContextReady records it, so shouldRun has to be asked before
 * onContextReady runs.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Runs once after each install or update: the first start of a version.
 */
public class StartupHook implements ValnorelApp.ContextCallback {

    private static final String KEY_VERSION = "startup_hook_version";

    public static boolean shouldRun(Context context) {
        // The default of -1 makes a fresh install, with nothing stored, count as a new version.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_VERSION, -1) != versionCode(context);
    }

    /**
     * Records that this version has started.
     */
    @Override
    public void onContextReady(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(KEY_VERSION, versionCode(context)).apply();
        Logger.log("StartupHook", "first start of version " + versionCode(context));
    }

    private static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package reads as version 0.
            return 0;
        }
    }
}
