/*
 * Builds the SIP User-Agent string from the app's label, its installed versionName and the Android
 * release, for example "Phone 5.1 (Android 14)".
 */
package valnorel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valnorel.android.phone.ValnorelApp;

/**
 * The SIP User-Agent: app name and version, then the platform.
 */
public final class UserAgentProvider {

    private UserAgentProvider() {
    }

    public static String getUserAgent() {
        Context context = ValnorelApp.getContext();
        String version = "";
        try {
            // Flags 0 ask only for basic package info about the app's own package; if the lookup
            // fails the error is logged and the version stays empty.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("UserAgentProvider", e.getMessage());
        }
        // A null versionName becomes empty, leaving two spaces before the parenthesis.
        return context.getString(com.zoiperpremium.android.app.R.string.app_name) + " " + (version == null ? "" : version)
                + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
