/*
 * Sets its text from the android:text attribute, formatted with the application name as the single
 * format argument. The constructor reads the attribute's resource id and replaces the raw text
 * with the formatted string.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valnorel.android.util.themeframework.customviews.CustomTextView;
import com.zoiperpremium.android.app.R;

public class PrefSummaryTextView extends CustomTextView {

  public PrefSummaryTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    applySummary(attrs);
  }

  private void applySummary(final AttributeSet attrs) {
    int summaryResourceId;

    // Without attributes, the text is left as the base class set it.
    if (attrs == null) {
      return;
    }

    summaryResourceId = getSummaryResId(attrs);
    setSummary(summaryResourceId);
  }

  private int getSummaryResId(final AttributeSet attrs) {
    final String androidSchema = "http://schemas.android.com/apk/res/android";
    // Returns 0 when android:text is absent or is not a resource reference; getString then throws
    // Resources.NotFoundException for id 0.
    return attrs.getAttributeResourceValue(androidSchema, "text", 0);
  }

  // The text resource is formatted with the application name
  private void setSummary(final int summaryResourceId) {
    final String summary = getContext()
            .getString(summaryResourceId, getContext().getString(R.string.app_name));

    setText(summary);
  }

}
