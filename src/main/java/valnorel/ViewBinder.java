package valnorel;

import android.view.View;
import android.widget.Checkable;

import androidx.preference.TwoStatePreference;

/**
 * Shows a two-state preference's value on the check box of its row.
 */
public class ViewBinder {

    public void bind(View view, TwoStatePreference preference) {
        View box = view.findViewById(android.R.id.checkbox);
        if (box instanceof Checkable) {
            ((Checkable) box).setChecked(preference.isChecked());
        }
    }
}
