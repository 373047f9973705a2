/*
 * A plain LinearLayout with the code and XML constructors, so it can be declared in layouts.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
