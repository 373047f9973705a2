/*
 * Singleton whose getter and setter go to the app's default shared preferences on every call, so
 * no token is cached in this object.
 */
package valnorel;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;

/**
 * The push token Firebase gave this device, stored across starts.
 */
public final class PushSettings {

    private static final String KEY_TOKEN = "push_token";
    private static final PushSettings INSTANCE = new PushSettings();

    private PushSettings() {
    }

    public static PushSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Empty until Firebase gave a token.
     */
    public String getToken() {
        return prefs().getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        // `apply` writes to disk in the background, but the in-memory preferences change at once,
        // so a `getToken` right after returns the new value.
        prefs().edit().putString(KEY_TOKEN, token).apply();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext());
    }
}
