/*
 * A list preference whose summary is the selected entry's label followed, on a new line, by a
 * fixed string resource. This replaces the PreferenceSummary text that the parent class uses,
 * including when the parent's bind calls updateSummary.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

import com.zoiperpremium.android.app.R;

public class ListPreferenceWithOther extends ListPreferenceWrapper {
    private Context context;

    public ListPreferenceWithOther(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stored before updateSummary runs, because the override reads it.
        this.context = context;
        updateSummary();
    }

    public ListPreferenceWithOther(Context context) {
        super(context);
        this.context = context;
        updateSummary();
    }

    @Override
    public void updateSummary() {
        CharSequence[] entries = getEntries();
        // When the value matches no entry, the index is -1 and the summary is left unchanged.
        int index = findIndexOfValue(getValue());
        if (index >= 0) {
            setSummary((entries[index].toString()) + "\n" +
                    context.getString(R.string.pref_label_number_rewriting_countries_list_summary));
        }
    }

}
