/*
 * Reads the default shared preferences and the account list to answer the startup checks.
 * isNewVersion compares the installed version code with the stored one, and markVersionSeen stores
 * the current code.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

import com.zoiperpremium.android.app.R;

/**
 * What the startup strategies decide on: the stored accounts, the privacy policy acceptance and
 * the app version last seen.
 */
public class LoginContext {
    private static final String PREF_VERSION_SEEN = "pref_key_whats_new_version_seen";

    private final Context context;
    private final SharedPreferences prefs;

    public LoginContext(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean hasAccounts() {
        return !AccountManager.getInstance().getAccounts().isEmpty();
    }

    public boolean isPrivacyPolicyAccepted() {
        // Defaults to false until the accept key has been written.
        return prefs.getBoolean(context.getString(R.string.pref_key_privacy_policy_accept_clicked), false);
    }

    /**
     * False on the first start, which only records the version.
     */
    public boolean isNewVersion() {
        // With no stored value the current code is written and false is returned, so a fresh
        // install does not count as an update.
        if (!prefs.contains(PREF_VERSION_SEEN)) {
            markVersionSeen();
            return false;
        }
        // Example: a stored 41 and an installed 42 give true until markVersionSeen stores 42.
        return prefs.getLong(PREF_VERSION_SEEN, 0) != getVersionCode();
    }

    public void markVersionSeen() {
        prefs.edit().putLong(PREF_VERSION_SEEN, getVersionCode()).apply();
    }

    private long getVersionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup gives 0, which is then stored and compared like any other
            // version code.
            return 0;
        }
    }
}
