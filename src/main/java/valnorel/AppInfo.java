/*
 * Reads the running app's package name from the context that ValnorelApp.getContext() returns.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Facts about the installed app.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getPackageName() {
        return ValnorelApp.getContext().getPackageName();
    }
}
