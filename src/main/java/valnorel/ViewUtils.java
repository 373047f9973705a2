/*
 * Static view helpers: a typed findViewById on an activity, and a check of whether the default
 * locale lays text out right to left.
 */
package valnorel;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class ViewUtils {

    /**
     * T is inferred from the caller, so asking for the wrong view type fails with
     * ClassCastException where the result is assigned.
     */
    public static <T extends View> T findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Whether the current locale is written right to left.
     */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
