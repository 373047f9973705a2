package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Preference used for setting the password.
 */

public class PasswordPreference extends EditTextPreferenceWrapper {

    public PasswordPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordPreference(Context context) {
        super(context);
    }

    /**
     * Updates the summary of the preference. The summary is set to
     * the password masked with asterisks.
     */
    @Override
    public void updateSummary() {
        // Also runs from the base constructor via init, when getText() may still be null.
        PreferenceSummary summary = getPreferenceSummary();
        String password = getText();
        if (password != null) {
            // "." matches any character but line terminators, so "abc" gives "***". A null
            // password leaves the summary as it was.
            summary.setText(password.replaceAll(".", "*"));
            setSummary(summary.toString());
        }
    }
}
