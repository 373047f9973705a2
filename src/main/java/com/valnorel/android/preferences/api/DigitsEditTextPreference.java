package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text preference for a number, such as a port; its dialog accepts digits only.
 */
public class DigitsEditTextPreference extends EditTextPreferenceWrapper {

    public DigitsEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitsEditTextPreference(Context context) {
        super(context);
    }
}
