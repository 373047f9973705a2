package valnorel;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a drawable with the colour the user picked for it in the colour picker; without one the
 * drawable keeps its own colours.
 */
public class IconTintUtils {

    private IconTintUtils() {}

    public static void apply(Drawable drawable, int resId) {
        Integer color = ThemeFactory.getInstance().getCustomColor(resId);
        if (drawable != null && color != null) {
            DrawableCompat.setTint(drawable.mutate(), color);
        }
    }
}
