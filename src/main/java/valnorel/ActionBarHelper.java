package valnorel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zoiperpremium.android.app.R;

/**
 * Toolbar and tab icon helpers shared by the screens.
 */
public class ActionBarHelper {

    /**
     * Shows the Up arrow and the screen title; the screens handle android.R.id.home themselves.
     */
    public static void initActionBar(ActionBar actionBar, Activity activity) {
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(activity.getTitle());
    }

    /**
     * The tab icon tinted in the selected colour for the selected tab and in the plain tab colour
     * otherwise.
     */
    public static StateListDrawable createTabIcon(Context context, int iconRes) {
        StateListDrawable icon = new StateListDrawable();
        icon.addState(new int[]{android.R.attr.state_selected},
                tint(context, iconRes, R.color.tab_icon_selected));
        icon.addState(new int[]{}, tint(context, iconRes, R.color.tab_icon_normal));
        return icon;
    }

    private static Drawable tint(Context context, int iconRes, int colorRes) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, iconRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }
}
