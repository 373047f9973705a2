/*
 * Caches typefaces by asset path under a class-wide lock, so each path is read from the assets
 * once and later calls return the same Typeface.
 */
package valnorel;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app's assets, each loaded once.
 */
public class FontCache {
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public static synchronized Typeface get(Context context, String assetPath) {
        Typeface font = fonts.get(assetPath);
        if (font == null) {
            // If creation throws, nothing is stored and the next call for that path tries again.
            font = Typeface.createFromAsset(context.getAssets(), assetPath);
            fonts.put(assetPath, font);
        }
        return font;
    }
}
