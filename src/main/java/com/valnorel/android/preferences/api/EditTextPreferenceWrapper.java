/*
 * Wraps an edit-text preference whose summary shows the current text followed by the default
 * summary from the attributes, and uses a custom dialog layout. Each constructor builds the
 * PreferenceSummary before init, because init calls updateSummary, which reads it. setText
 * notifies the change listener after the value is stored, and each bind restyles the row.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import com.zoiperpremium.android.app.R;

import valnorel.ChangeListener;
import valnorel.IconTintUtils;
import valnorel.ListViewStyler;
import valnorel.PreferenceHolderHelper;
import valnorel.SummaryChangeListener;

public class EditTextPreferenceWrapper extends EditTextPreference implements PreferenceSummary.SummaryUpdater {

    private PreferenceSummary summary;
    private ChangeListener listener;

    public EditTextPreferenceWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        summary = new PreferenceSummary(context, attrs);
        init();
    }

    public EditTextPreferenceWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        summary = new PreferenceSummary(context, attrs);
        init();
    }

    public EditTextPreferenceWrapper(Context context) {
        super(context);
        summary = new PreferenceSummary();
        init();
    }

    /**
     * Updates the summary of the preference. Implementing classes can
     * choose to update the summary whenever necessary.
     */
    @Override
    public void updateSummary() {
        // For the text "abc" and the default text "Tap to edit", the summary becomes "abc\nTap to
        // edit". An empty or null text leaves only the newline and the default text.
        summary.setText(getText());
        setSummary(summary.toString());
    }

    @Override
    public void setText(String text) {
        // The listener is null until init runs, so this check covers any call made before that.
        // After init, each new value reaches the listener after the superclass stores it.
        super.setText(text);
        if (listener != null){
            listener.onPreferenceChanged();
        }
    }

    protected void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        PreferenceHolderHelper.prepare(holder);
        View view = holder.itemView;

        Context context = getContext();
        Resources resources = context.getResources();
        ListViewStyler.apply(view, resources);
        view.setBackgroundResource(R.drawable.background_preference_with_pressed_state);

        Drawable drawable = view.getBackground();
        IconTintUtils.apply(drawable, R.drawable.background_preference_with_pressed_state);
        // Clears the dialog title and both button labels on every bind, before the dialog built
        // from the custom layout is shown.
        setDialogTitle(null);
        setPositiveButtonText(null);
        setNegativeButtonText(null);
    }

    protected PreferenceSummary getPreferenceSummary(){
        return summary;
    }

    /**
     * The change listener is set before the first updateSummary, and the dialog layout is fixed to
     * the custom edit-text layout.
     */
    private void init() {
        setChangeListener(new SummaryChangeListener(this));
        updateSummary();
        setDialogLayoutResource(R.layout.custom_edittext_pref);
    }


}
