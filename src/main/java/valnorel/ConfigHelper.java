/*
 * Stores one boolean flag under a fixed key in the default shared preferences; isHighlighted reads
 * it and setHighlighted writes it asynchronously through apply.
 */
package valnorel;

import androidx.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Whether the settings row 110 is shown highlighted, until it is first opened.
 */
public class ConfigHelper {

    private static final String KEY_HIGHLIGHTED = "settings_item_highlighted";

    private ConfigHelper() {}

    public static boolean isHighlighted() {
        // The flag defaults to true while the key has never been written, so the row stays
        // highlighted until setHighlighted(false) is called.
        return PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext())
                .getBoolean(KEY_HIGHLIGHTED, true);
    }

    public static void setHighlighted(boolean highlighted) {
        PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext()).edit()
                .putBoolean(KEY_HIGHLIGHTED, highlighted).apply();
    }
}
