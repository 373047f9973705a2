/*
 * Loads a typeface from the assets and writes it by reflection into the static Typeface field
 * named defaultFontName, so code that reads that field afterwards gets the new font.
 */
package valnorel;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of the system's default typefaces with a font from the app's assets.
 */
public final class FontUtils {

    private FontUtils() {
    }

    public static void overrideFont(Context context, String defaultFontName, String assetPath) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            Field field = Typeface.class.getDeclaredField(defaultFontName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (RuntimeException | NoSuchFieldException | IllegalAccessException e) {
            Logger.log("FontUtils", "cannot override " + defaultFontName + ": " + e);
        }
    }
}
