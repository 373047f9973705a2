/*
 * Keeps the chosen theme as an index in the default shared preferences and maps it to a style
 * through a fixed table. getActiveThemeResId chains the two lookups.
 */
package valnorel;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.zoiperpremium.android.app.R;

/**
 * The theme the user chose on the themes screen: its id (a position in ActionBarHelper.getThemeIds,
 * default config 901) and its style.
 */
public class ActiveThemeResolver {

    private static final String KEY_THEME_ID = "theme_id";

    private static final int[] THEME_STYLES = {
            R.style.ThemeColors_Blue, R.style.ThemeColors_Green, R.style.ThemeColors_Dark};

    private ActiveThemeResolver() {}

    public static int getThemeId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_THEME_ID, ConfigFactory.getInstance().getInt(901));
    }

    public static void setThemeId(Context context, int themeId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_THEME_ID, themeId).apply();
    }

    public static int getActiveThemeResId(Context context) {
        return getThemeStyle(getThemeId(context));
    }

    static int getThemeStyle(int themeId) {
        // Ids run from 0 to getThemeCount() - 1. Any other stored id, such as 3 with three styles,
        // throws ArrayIndexOutOfBoundsException here.
        return THEME_STYLES[themeId];
    }

    static int getThemeCount() {
        // This count also sets the range that ActionBarHelper.getThemeIds lists, so adding a style
        // to the table adds a choice.
        return THEME_STYLES.length;
    }
}
