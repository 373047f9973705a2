/*
 * Lets a listener see the back key before the input method handles it, together with the current
 * text. The event then goes on unchanged to the default handling.
 */
package com.valnorel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that reports the back key pressed while the soft keyboard is up, with the text
 * typed so far.
 */
public class BackAwareEditText extends AppCompatEditText {

    public interface BackPressedListener {
        void onBackPressed(String text);
    }

    private BackPressedListener backPressedListener;

    public BackAwareEditText(Context context) {
        super(context);
    }

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackPressedListener(BackPressedListener listener) {
        backPressedListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release counts, so one press calls the listener once rather than on both
        // down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && backPressedListener != null) {
            // String.valueOf turns a null text into "null" rather than throwing.
            backPressedListener.onBackPressed(String.valueOf(getText()));
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
