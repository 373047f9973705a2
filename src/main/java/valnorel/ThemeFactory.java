package valnorel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

/**
 * The app's colours: a colour resource, or the colour the user picked for it in the colour picker
 * (stored in the default preferences under "color_" and the resource's name).
 */
public class ThemeFactory implements ThemeColorProvider {

    public static final String KEY_PREFIX = "color_";

    private static final ThemeFactory instance = new ThemeFactory();

    private Context context;

    public static ThemeFactory getInstance() {
        return instance;
    }

    public static ThemeColorProvider getColorProvider() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int getColor(int colorRes) {
        Integer picked = getCustomColor(colorRes);
        return picked != null ? picked : ContextCompat.getColor(context, colorRes);
    }

    /**
     * The colour picked for a resource (a colour or a drawable), or null when none was picked.
     */
    public Integer getCustomColor(int resId) {
        String key = getKey(context, resId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains(key) ? preferences.getInt(key, 0) : null;
    }

    public static String getKey(Context context, int resId) {
        return KEY_PREFIX + context.getResources().getResourceEntryName(resId);
    }
}
