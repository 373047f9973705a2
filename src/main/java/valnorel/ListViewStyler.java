package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.zoiperpremium.android.app.R;

/**
 * Shared look of the settings lists, their rows and their dialogs' buttons.
 */
public class ListViewStyler {

    private ListViewStyler() {}

    /**
     * The row padding of every preference row.
     */
    public static void apply(View row, Resources resources) {
        int padding = resources.getDimensionPixelSize(R.dimen.preference_row_padding);
        row.setPaddingRelative(padding, row.getPaddingTop(), padding, row.getPaddingBottom());
    }

    /**
     * The divider between the rows of a plain list, tinted like the preference dividers.
     */
    public static void apply(Activity activity, ListView list) {
        Drawable divider = ContextCompat.getDrawable(activity, R.drawable.preference_list_divider);
        IconTintUtils.apply(divider, R.drawable.preference_list_divider);
        list.setDivider(divider);
        list.setDividerHeight(activity.getResources().getDimensionPixelSize(R.dimen.list_divider_height));
    }

    /**
     * A Cancel button that only closes the dialog.
     */
    public static DialogButton.Config createNegativeButton(Context context) {
        return new DialogButton.Config(context.getString(R.string.button_cancel), Dialog::dismiss);
    }
}
