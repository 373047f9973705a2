/*
 * Hands one focus listener to the layout's edit text; if no edit text is attached yet the call
 * does nothing, so it only takes effect after the field has been added.
 */
package com.valnorel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A TextInputLayout that reports its field's focus changes to one listener.
 */
public class TextInputLayoutHelper extends TextInputLayout {

    public TextInputLayoutHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFocusChangeListener(View.OnFocusChangeListener listener) {
        if (getEditText() != null) {
            getEditText().setOnFocusChangeListener(listener);
        }
    }
}
