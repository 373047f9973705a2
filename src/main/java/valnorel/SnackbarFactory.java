/*
 * Builds Snackbars coloured from the current theme: the background and text use the toolbar
 * colours and the action text uses the accent colour.
 */
package valnorel;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.zoiperpremium.android.app.R;

public class SnackbarFactory {

    private static int accentColor = R.color.accent;
    private static int textColor = R.color.toolbar_text_color;
    private static int backgroundColor = R.color.toolbar_background_color;

    public static Snackbar make(final View view, final int resId, final int duration) {
        final Snackbar snackbar = Snackbar.make(view, resId, duration);
        applyColors(snackbar);
        return snackbar;
    }

    private static void applyColors(final Snackbar snackbar) {
        final ThemeFactory themeFactory = ThemeFactory.getInstance();
        int newTextColor = themeFactory.getColor(textColor);
        int newBackgroundColor = themeFactory.getColor(backgroundColor);
        int newAccentColor = themeFactory.getColor(accentColor);

        // When the accent equals the background the action label would not show, so it takes the
        // text colour instead, for example when the accent and the toolbar background are both
        // white.
        if (newAccentColor == newBackgroundColor) {
            newAccentColor = newTextColor;
        }

        snackbar.setBackgroundTint(newBackgroundColor);
        snackbar.setTextColor(newTextColor);
        snackbar.setActionTextColor(newAccentColor);
    }
}
