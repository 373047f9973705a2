/*
 * Static read and write helpers for push settings kept in the default shared preferences of the
 * application context. Their keys come from string resources, and the private constructor prevents
 * instances.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

public final class PushPreferences {

    private PushPreferences() {
    }

    public static boolean getProxyProtocolsPref() {
        Context context = ValnorelApp.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultProxyProtocol = ConfigFactory.getInstance().getString(1102);

        // The value is stored as a string. Boolean.valueOf returns true only for "true" in any
        // letter case, so a missing key falls back to the config default string, and any other
        // text reads as false.
        return Boolean.valueOf(prefs.getString(context.getString(R.string.pref_key_proxy_protocols), defaultProxyProtocol));
    }

    public static boolean isPushEnabled() {
        Context context = ValnorelApp.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(context.getString(R.string.preference_key_enable_push), false);
    }

    public static void setPushEnabled(boolean enabled) {
        Context context = ValnorelApp.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(R.string.preference_key_enable_push), enabled);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers see the new value immediately.
        editor.apply();
    }

    public static boolean isPushIndicationEnabled() {
        final String key = ValnorelApp.getInstance().getApplicationContext().getString(R.string.pref_key_enable_push_indication);
        return PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getInstance())
                .getBoolean(key, false);
    }

    public static boolean isPushSoundEnabled() {
        final String key = ValnorelApp.getInstance().getApplicationContext().getString(R.string.pref_key_enable_push_sound);
        return PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getInstance())
                .getBoolean(key, false);
    }

    public static String getPushTransport() {
        final Context context = ValnorelApp.getInstance().getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Falls back to the name of E_TRANSPORT_TCP when no transport was saved.
        // PushUtils.getDefaultPushTransport uses this method as its own default.
        return prefs.getString(context.getString(R.string.pref_key_push_transport),
                TransportType.E_TRANSPORT_TCP.toString());
    }
}
