package valnorel;

import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.zoiperpremium.android.app.R;

/**
 * Gives a preference row's title and summary the theme's preference text colour.
 */
public class PreferenceHolderHelper {

    private PreferenceHolderHelper() {}

    public static void prepare(PreferenceViewHolder holder) {
        int color = ThemeFactory.getInstance().getColor(R.color.preference_texts);
        // Either view may be absent from a row's layout; the instanceof test skips a null view and
        // any view that is not a TextView.
        for (int id : new int[]{android.R.id.title, android.R.id.summary}) {
            View view = holder.findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            }
        }
    }
}
