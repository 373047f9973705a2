/*
 * Disables the call vibration checkbox on devices where AndroidVersion.hasVibrationIssue reports a
 * problem; each constructor runs this check once, and nothing here enables it again.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

import valnorel.AndroidVersion;

public class CallVibratePreference extends CheckBoxPreferenceWrapper {

  public CallVibratePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public CallVibratePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CallVibratePreference(Context context) {
    super(context);
    init();
  }

  private void init() {
    if (AndroidVersion.hasVibrationIssue()) {
      setEnabled(false);
    }
  }
}
