package com.valnorel.android.preferences.api;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import valnorel.ResourceIds;

/**
 * Used for assigning a summary text and default text for the preferences.
 * The summary text changes according to the value of the preference and
 * the default text is read from the preference's attributes.
 */
public class PreferenceSummary {

    private String defaultText;
    private String text;

    /**
     * Without attributes there is no default text, so toString gives just the text.
     */
    public PreferenceSummary() {
        setDefaultText("");
    }

    public PreferenceSummary(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        int[] styleable = ResourceIds.Styleable.preferenceSummary;
        TypedArray array = theme.obtainStyledAttributes(attrs, styleable, 0, 0);
        try {
            // getString returns null when the attribute is absent; toString treats that like
            // empty.
            String text = array.getString(0);
            setDefaultText(text);
        } finally {
            array.recycle();
        }
    }

    /**
     * Updates the summary of the preference. Implementing classes can
     * choose to update the summary whenever necessary.
     */
    public interface SummaryUpdater {
        void updateSummary();
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the String representation of the summary. The summary
     * consists of the 'text' value if it is not empty, followed by
     * a newline delimiter and the default text if that is not empty.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(text)) {
            builder.append(text);
        }

        // Example: text "On" and default "Help" give "On\nHelp"; empty text gives "\nHelp", with a
        // leading newline.
        if (!TextUtils.isEmpty(defaultText)) {
            builder.append("\n");
            builder.append(defaultText);
        }

        return builder.toString();
    }

    /**
     * Also clears text, so it is not null after construction, though setText may still store null.
     */
    private void setDefaultText(String text) {
        defaultText = text;
        this.text = "";
    }
}
