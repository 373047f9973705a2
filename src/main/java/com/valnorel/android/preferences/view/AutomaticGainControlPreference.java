/*
 * Forwards the automatic gain control checkbox to the VoIP engine. Every constructor registers the
 * preference as its own change listener. On a change the new value becomes a boolean and is passed
 * to setAutomaticGainControl, with engine errors handled by PhoneUtils.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

import valnorel.AccountException;
import valnorel.PhoneUtils;
import valnorel.VoipContext;

public class AutomaticGainControlPreference extends CheckBoxPreferenceWrapper
        implements Preference.OnPreferenceChangeListener {

  public AutomaticGainControlPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public AutomaticGainControlPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AutomaticGainControlPreference(Context context) {
    super(context);
    init();
  }

  @Override
  public boolean onPreferenceChange(Preference pref, final Object value) {
    // The change is accepted even if the engine call fails, since errors are handled inside
    // setAutomaticGainControl; any value other than "true" counts as false.
    setAutomaticGainControl(Boolean.valueOf(value.toString()));
    return true;
  }

  private void init() {
    setOnPreferenceChangeListener(this);
  }

  private void setAutomaticGainControl(boolean checked) {
    final VoipContext vc = VoipContext.getInstance();
    try {
      vc.setAutomaticGainControl(checked);
    } catch (AccountException e) {
      PhoneUtils.handleException("AutomaticGainControlPreference", e);
    }
  }
}
