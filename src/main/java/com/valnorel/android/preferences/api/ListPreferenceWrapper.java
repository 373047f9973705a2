/*
 * Wraps a list preference. The summary shows the selected entry's label plus the default summary
 * text, value changes notify a SummaryChangeListener, clicks go to an ActionHandler, and each bind
 * restyles the row. Both constructors build the PreferenceSummary before initAttributes, which
 * sets the listener and creates the handler that onClick and onBindViewHolder use. The bound row
 * view is kept so rebindView can pass it to the handler again.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.zoiperpremium.android.app.R;

import valnorel.ActionHandler;
import valnorel.ActionHandlerFactory;
import valnorel.ChangeListener;
import valnorel.IconTintUtils;
import valnorel.ListViewStyler;
import valnorel.PreferenceHolderHelper;
import valnorel.ResourceIds;
import valnorel.SummaryChangeListener;

public class ListPreferenceWrapper extends ListPreference implements PreferenceSummary.SummaryUpdater {
    private ChangeListener listener;
    /**
     * Null until the first bind, which rebindView checks.
     */
    private View view;
    /**
     * An optional custom summary view, looked up on each bind; it stays null when the layout lacks
     * it.
     */
    private TextView summaryView;
    private CharSequence[] entries;
    private PreferenceSummary summary;
    private ActionHandler actionHandler;


    public ListPreferenceWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        summary = new PreferenceSummary(context, attrs);
        this.initAttributes(context, attrs);
    }

    public ListPreferenceWrapper(Context context) {
        super(context);
        summary = new PreferenceSummary();
        this.initAttributes(context, null);
    }

    @Override
    public void updateSummary() {
        CharSequence[] entries = getEntries();
        // With entries {"Low", "High"} and a value matching the second one, the text becomes
        // "High", and the summary shown is "High" plus a newline and the default text when that is
        // non-empty. An unknown value keeps the previous text, but the custom view is still
        // refreshed.
        int index = findIndexOfValue(getValue());
        if (index >= 0) {
            summary.setText(entries[index].toString());
            setSummary(summary.toString());
        }
        if (summaryView != null) {
            summaryView.setText(summary.toString());
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        actionHandler.handleClick(getContext(), this);
    }

    @Override
    public void setValue(String value) {
        // The superclass stores the value first, so the listener sees the new value.
        super.setValue(value);
        if (listener != null) {
            listener.onPreferenceChanged();
        }
    }

    public void rebindView() {
        if (view != null) {
            actionHandler.bindView(view, this);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder){
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        PreferenceHolderHelper.prepare(holder);
        Context context = getContext();
        Resources resources = context.getResources();
        // Looked up before updateSummary so the custom summary view is filled on this bind.
        this.summaryView = view.findViewById(R.id.custom_preference_layout_summary);
        ListViewStyler.apply(view, resources);
        this.updateSummary();
        view.setBackgroundResource(R.drawable.background_preference_with_pressed_state);
        Drawable drawable = view.getBackground();
        IconTintUtils.apply(drawable, R.drawable.background_preference_with_pressed_state);
        // Stored before the handler bind so rebindView can repeat that bind with the same view.
        this.view = view;
        actionHandler.bindView(view, this);
        TextView summaryView = view.findViewById(android.R.id.summary);
        if (summaryView == null) {
            summaryView = view.findViewById(R.id.summary);
        }
        if (summaryView != null) {
            // Caps the standard summary view at 8 lines, applied again on each bind.
            int maxLines = 8;
            summaryView.setMaxLines(maxLines);
        }
    }

    /**
     * Sets the listener object that will get notified whenever
     * the active value of the preference changes.
     *
     * @param listener The listener object to be notified.
     */
    private void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the change listener, reads the entries from the given
     * attributes and creates the action handler for this preference.
     */
    protected void initAttributes(Context context, AttributeSet attrs) {
        ChangeListener listener = new SummaryChangeListener(this);
        setChangeListener(listener);
        // Index 0 of the styleable array is read as a text array into entries. The TypedArray is
        // recycled once the handler is created, as obtainStyledAttributes requires.
        TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.preferenceAttrs);
        entries = array.getTextArray(0);
        actionHandler = ActionHandlerFactory.create(this);
        array.recycle();
    }
}
