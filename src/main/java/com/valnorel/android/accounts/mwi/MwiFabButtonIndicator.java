/*
 * A text view that shows the total of new messages. It is visible only when that total is above
 * zero and the selected tab counts as a dial tab.
 */
package com.valnorel.android.accounts.mwi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import valnorel.TabFactory;

/**
 * The new-voicemail count shown on the floating action button, while the button dials (the
 * favourites and recents tabs).
 */
public class MwiFabButtonIndicator extends AppCompatTextView implements MwiAllMessagesInfoListener {
    private int newMessages;
    /**
     * True until onTabSelected says otherwise, so the count can show before any tab event arrives.
     */
    private boolean dialTab = true;

    public MwiFabButtonIndicator(Context context) {
        super(context);
    }

    public MwiFabButtonIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onChange(MwiAllMessagesInfo info) {
        // A null info counts as zero messages, which hides the view.
        newMessages = info == null ? 0 : info.getNewMsg();
        setText(String.valueOf(newMessages));
        update();
    }

    public void onTabSelected(int position) {
        // Only the tabs with ids 101 and 102 count; their positions are looked up through
        // TabFactory on each call.
        dialTab = position == TabFactory.getIndexForId(101) || position == TabFactory.getIndexForId(102);
        update();
    }

    private void update() {
        setVisibility(newMessages > 0 && dialTab ? View.VISIBLE : View.GONE);
    }
}
