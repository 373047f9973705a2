/*
 * A plain ScrollView with the code and XML constructors, so it can be declared in layouts.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
