package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.List;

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
        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeFactory.getInstance().getColor(R.color.primary)));
    }

    /**
     * The ids of the themes the themes screen offers.
     */
    public static List<Integer> getThemeIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < ActiveThemeResolver.getThemeCount(); i++) {
            ids.add(i);
        }
        return ids;
    }

    /**
     * Makes the colours of a theme style the picked colours (primary, primary dark, accent), and
     * tells the open screens.
     */
    public static void applyThemeColors(Activity activity, int themeResId) {
        int[] attrs = {R.attr.colorPrimary, R.attr.colorPrimaryDark, R.attr.colorAccent};
        int[] colors = {R.color.primary, R.color.primary_dark, R.color.accent};
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        for (int i = 0; i < attrs.length; i++) {
            TypedArray value = activity.obtainStyledAttributes(themeResId, new int[]{attrs[i]});
            editor.putInt(ThemeFactory.getKey(activity, colors[i]), value.getColor(0, 0));
            value.recycle();
        }
        editor.apply();
        setThemeApplied(activity, true);
    }

    /**
     * Once the picked colours are to be shown, the open screens are told to redraw.
     */
    public static void setThemeApplied(Activity activity, boolean applied) {
        if (applied) {
            activity.sendBroadcast(new Intent("com.valnorel.android.util.themeframework.ColorsChanged")
                    .setPackage(activity.getPackageName()));
        }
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
