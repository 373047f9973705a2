/*
 * Starts an ApplySettingsTask whenever the protocol suite list changes, with the listener
 * registered in both constructors. Returning true lets the new value be stored. Because the change
 * listener runs before storage, the task is started while the previous value is still the stored
 * one.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.valnorel.android.preferences.api.ListPreferenceWrapper;

import valnorel.ApplySettingsTask;

public class ProtocolSuite extends ListPreferenceWrapper
        implements Preference.OnPreferenceChangeListener {

  public ProtocolSuite(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    initListener();
  }

  public ProtocolSuite(final Context context) {
    super(context);

    initListener();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    new ApplySettingsTask(getContext()).execute();

    return true;
  }

  private void initListener() {
    setOnPreferenceChangeListener(this);
  }
}
