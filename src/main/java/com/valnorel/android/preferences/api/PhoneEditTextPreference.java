package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text preference for a phone number; its dialog accepts dialler characters.
 */
public class PhoneEditTextPreference extends EditTextPreferenceWrapper {

    public PhoneEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneEditTextPreference(Context context) {
        super(context);
    }
}
