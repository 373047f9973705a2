package com.valnorel.android.preferences.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zoiperpremium.android.app.R;

import valnorel.ActionHandler;
import valnorel.ChangeListener;
import valnorel.DefaultActionHandler;
import valnorel.IconTintUtils;
import valnorel.ListViewStyler;
import valnorel.PreferenceHolderHelper;
import valnorel.SummaryChangeListener;

/**
 * Plain preference whose summary is its current summary plus the default text, styled like the
 * other wrappers.
 */
public class PreferenceWrapper extends Preference implements PreferenceSummary.SummaryUpdater {

    private PreferenceSummary summary;
    private ActionHandler actionHandler;
    private View view;
    private ChangeListener listener;

    public PreferenceWrapper(Context context) {
        super(context);
        // summary must exist before init(), which calls updateSummary.
        summary = new PreferenceSummary();
        init();
    }

    public PreferenceWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        summary = new PreferenceSummary(context, attrs);
        init();
    }

    public PreferenceWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        summary = new PreferenceSummary(context, attrs);
        init();
    }

    /**
     * Updates the summary of the preference. Implementing classes can
     * choose to update the summary whenever necessary.
     */
    @Override
    public void updateSummary() {
        // The current summary becomes the text part; a null summary keeps the previous text.
        CharSequence summaryString = getSummary();
        if (summaryString != null) {
            summary.setText(summaryString.toString());
        }
        setSummary(summary.toString());
    }

    /**
     * Does nothing until the first bind has stored a view.
     */
    public void rebindView() {
        if (view != null) {
            actionHandler.bindView(view, this);
        }
    }

    public void init() {
        ChangeListener listener = new SummaryChangeListener(this);
        setChangeListener(listener);
        updateSummary();
        // Created after updateSummary, which does not use it; onBindViewHolder, onClick and
        // rebindView need it.
        actionHandler = new DefaultActionHandler();
    }

    /**
     * Sets the listener object that will get notified whenever
     * the active value of the preference changes.
     *
     * @param listener The listener object to be notified.
     */
    protected void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Binds the view of this preference: styles it and passes it
     * to the action handler.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;

        PreferenceHolderHelper.prepare(holder);
        Context context = getContext();
        Resources resources = context.getResources();
        ListViewStyler.apply(view, resources);
        view.setBackgroundResource(R.drawable.background_preference_with_pressed_state);

        // The background is read back so the tint applies to the drawable instance now on this
        // view.
        Drawable drawable = view.getBackground();
        IconTintUtils.apply(drawable, R.drawable.background_preference_with_pressed_state);

        // Stored so rebindView can bind the handler again later.
        this.view = view;
        actionHandler.bindView(view, this);
    }

    @Override
    public void onClick() {
        super.onClick();
        actionHandler.handleClick(getContext(), this);
    }

    @Override
    public void notifyChanged() {
        // The change listener runs after the framework notification.
        super.notifyChanged();
        if (listener != null) {
            listener.onPreferenceChanged();
        }
    }

    /**
     * Returns the {@link PreferenceSummary} object which contains
     * the text that will be displayed under the preference title.
     *
     * @return The summary object to use for getting the summary text.
     */
    protected PreferenceSummary getPreferenceSummary() {
        return summary;
    }

}
