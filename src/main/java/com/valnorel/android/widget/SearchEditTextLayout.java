/*
 * Switches between two child views found at inflation time, a collapsed bar and an expanded bar,
 * by toggling their visibility and keeping isExpanded in step so callers can ask which one is
 * shown. A click on the back button goes to the one optional listener set through
 * setOnBackButtonClickedListener. Collapsing also empties the search text, so a reopened bar
 * starts blank. The views are looked up in onFinishInflate, so expand and collapse must not be
 * called before the layout has finished inflating.
 */
package com.valnorel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zoiperpremium.android.app.R;

/**
 * The toolbar search box: a collapsed bar (a tap opens search) and an expanded bar with a back
 * button and the search field.
 */
public class SearchEditTextLayout extends FrameLayout {

    public interface OnBackButtonClickedListener {
        void onBackButtonClicked();
    }

    private View collapsed;
    private View expanded;
    private BackAwareEditText searchView;
    private OnBackButtonClickedListener onBackButtonClickedListener;
    /**
     * Only expand and collapse change this; it starts false and never reads the views' visibility
     * from the layout.
     */
    private boolean isExpanded;

    public SearchEditTextLayout(Context context) {
        super(context);
    }

    public SearchEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        collapsed = findViewById(R.id.action_bar_top_collapsed_id);
        expanded = findViewById(R.id.action_bar_top_expanded_id);
        searchView = findViewById(R.id.search_view_id);
        // The listener is read at click time, so it may be set before or after inflation; while it
        // is null a click does nothing.
        findViewById(R.id.search_back_button_id).setOnClickListener(v -> {
            if (onBackButtonClickedListener != null) {
                onBackButtonClickedListener.onBackButtonClicked();
            }
        });
    }

    public void setOnBackButtonClickedListener(OnBackButtonClickedListener listener) {
        onBackButtonClickedListener = listener;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * With requestFocus false the expanded bar is shown but focus stays where it was.
     */
    public void expand(boolean requestFocus) {
        collapsed.setVisibility(View.GONE);
        expanded.setVisibility(View.VISIBLE);
        if (requestFocus) {
            searchView.requestFocus();
        }
        isExpanded = true;
    }

    public void collapse() {
        // Clearing the text here means the next expand always shows an empty field.
        searchView.setText(null);
        expanded.setVisibility(View.GONE);
        collapsed.setVisibility(View.VISIBLE);
        isExpanded = false;
    }
}
