/*
 * A ViewPager whose swipe paging stays off until setSwipeEnabled(true); while off, both touch
 * hooks return false before reaching ViewPager, so pages change only from code.
 */
package com.valnorel.android.ui.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class BaseViewPager extends ViewPager {

    /**
     * Starts false, so a new pager ignores swipes.
     */
    private boolean swipeEnabled;

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.swipeEnabled && super.onTouchEvent(event);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
