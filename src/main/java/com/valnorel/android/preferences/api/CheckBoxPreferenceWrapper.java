/*
 * Wraps a checkbox preference so its row gets the app's theme styling, an accent-tinted checkbox
 * and a themed summary colour, and so clicks go through an ActionHandler. Construction builds a
 * PreferenceSummary from the attributes, then init wires a SummaryChangeListener, the action
 * handler and a ViewBinder. Each bind restyles the row, takes over its click listener and stores
 * the row view, so rebindView can pass it to the action handler again later. A click toggles the
 * value through the superclass, recolours the summary, lets the handler react, and ends in
 * notifyChanged, which also calls the change listener.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.appcompat.R;
import androidx.core.widget.CompoundButtonCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import valnorel.ChangeListener;
import valnorel.DebugFlags;
import valnorel.ActionHandler;
import valnorel.ActionHandlerFactory;
import valnorel.IconTintUtils;
import valnorel.Logger;
import valnorel.PreferenceHolderHelper;
import valnorel.SummaryChangeListener;
import valnorel.ThemeColorProvider;
import valnorel.ThemeFactory;
import valnorel.ListViewStyler;
import valnorel.ViewBinder;

public class CheckBoxPreferenceWrapper extends CheckBoxPreference implements View.OnClickListener,
        PreferenceSummary.SummaryUpdater {

    private ChangeListener listener;
    /**
     * One instance is created per preference and attached to the checkbox on every bind.
     */
    private CheckedChangeListener checkListener = new CheckedChangeListener();
    /**
     * Null until the first onBindViewHolder, which is why rebindView checks it before binding.
     */
    private View view;
    /**
     * Set on each bind; updateSummaryColor writes to it, so colour updates run after a bind has
     * looked it up.
     */
    private TextView summaryView;
    private PreferenceSummary summary;
    private ActionHandler actionHandler;
    ViewBinder viewBinder;

    public CheckBoxPreferenceWrapper(Context context) {
        super(context);
        summary = new PreferenceSummary();
        init();
    }

    public CheckBoxPreferenceWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        summary = new PreferenceSummary(context, attrs);
        init();
    }

    public CheckBoxPreferenceWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        summary = new PreferenceSummary(context, attrs);
        init();
    }

    /**
     * The whole row's click listener is this object, so row taps arrive here. super.onClick
     * toggles the checked state before the summary recolour and the handler run. notifyChanged
     * comes last, so the redraw and the change listener see the new state.
     */
    @Override
    public void onClick(View view) {
        super.onClick();
        updateSummaryColor();
        actionHandler.handleClick(getContext(), this);
        notifyChanged();
    }

    public void rebindView() {
        if (view != null) {
            actionHandler.bindView(view, this);
        }
    }

    protected void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        Context context = getContext();
        Resources resources = context.getResources();
        PreferenceHolderHelper.prepare(holder);
        // The framework checkbox id is tried first, then the AppCompat id imported as R.
        CheckBox check = view.findViewById(android.R.id.checkbox);
        if (check == null) {
            check = view.findViewById(R.id.checkbox);
        }
        // Both the checked state and the catch-all empty state map to the same accent colour, so
        // the tint does not change on toggle. The empty state array matches any state and must
        // stay last.
        int color = ThemeFactory.getInstance().getColor(com.zoiperpremium.android.app.R.color.accent);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{} // unchecked
        };
        int[] colors = new int[]{
                color,
                color
        };
        ColorStateList stateList = new ColorStateList(states, colors);
        if (DebugFlags.isEnabled()) {
            Logger.log("CheckBoxPreferenceWrapper", "onCreateView check=" + (check == null ? "NULL" : check.toString()));
        }
        // Without a checkbox, the row's direct children are logged by index and resource name as a
        // diagnostic, and no tint or listener is applied.
        if (check == null){
            Logger.log("CheckBoxPreferenceWrapper", "onCreateView: key=" + getKey());
            ViewGroup root = (ViewGroup) view;
            int i = 0;
            while(i < root.getChildCount()){
                View child = root.getChildAt(i);
                String resourceName;
                // A child with no id, or with an id absent from the resources, throws
                // NotFoundException; a placeholder name is used instead so logging goes on.
                try {
                    resourceName = resources.getResourceEntryName(child.getId());
                }catch (Resources.NotFoundException exception){
                    resourceName = "Resource not found";
                }
                Logger.log("CheckBoxPreferenceWrapper",
                        Logger.format("onCreateView: \nchild index=%d\nchild name=%s", i, resourceName)
                );
                i++;
            }
        }else {
            CompoundButtonCompat.setButtonTintList(check, stateList);
            check.setOnCheckedChangeListener(checkListener);
            // On API 21 and below, the drawable is snapped to its current state so the checkbox
            // skips its transition animation on bind.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                check.jumpDrawablesToCurrentState();
            }
        }
        // Same fallback as the checkbox lookup: the framework summary id first, then the app's own
        // id.
        summaryView = view.findViewById(android.R.id.summary);
        if (summaryView == null) {
            summaryView = view.findViewById(com.zoiperpremium.android.app.R.id.summary);
        }
        ListViewStyler.apply(view, resources);
        // Replaces the row's click handling, so taps go to onClick(View) above.
        view.setOnClickListener(this);
        view.setBackgroundResource(com.zoiperpremium.android.app.R.drawable.background_preference_with_pressed_state);

        Drawable drawable = view.getBackground();
        IconTintUtils.apply(drawable, com.zoiperpremium.android.app.R.drawable.background_preference_with_pressed_state);
        updateSummaryColor();

        // Stored before the handler bind so rebindView can repeat that bind with the same view;
        // the ViewBinder runs last, on the fully styled row.
        this.view = view;
        actionHandler.bindView(view, this);
        viewBinder.bind(view,this);
    }

    /**
     * Every notifyChanged, whether from a click or from the framework, also reaches the change
     * listener when one is set.
     */
    @Override
    public void notifyChanged() {
        super.notifyChanged();
        if (listener != null) {
            listener.onPreferenceChanged();
        }
    }

    /**
     * The listener is set before the first updateSummary. actionHandler and viewBinder are created
     * here because onBindViewHolder and onClick use them without null checks.
     */
    private void init() {
        SummaryChangeListener listener = new SummaryChangeListener(this);
        setChangeListener(listener);
        updateSummary();
        actionHandler = ActionHandlerFactory.create(this);
        viewBinder = new ViewBinder();
    }

    /**
     * The colour is read through the ThemeFactory provider, so it follows the current theme; it is
     * reapplied after each click and each bind.
     */
    private void updateSummaryColor() {
        ThemeColorProvider provider = ThemeFactory.getInstance();
        @ColorRes int summaryColorResource = com.zoiperpremium.android.app.R.color.preference_texts;
        @ColorInt int summaryColor = provider.getColor(summaryColorResource);
        summaryView.setTextColor(summaryColor);
    }

    @Override
    public void updateSummary() {

    }

    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        }

    }
}
