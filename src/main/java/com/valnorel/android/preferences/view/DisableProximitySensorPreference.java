/*
 * Toggles the proximity sensor setting and, when PollEventsService is running, asks its instance
 * to refresh the proximity sensor. The refresh is requested right after the base click handling,
 * so it follows the toggle.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

public class DisableProximitySensorPreference extends CheckBoxPreferenceWrapper {

  public DisableProximitySensorPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public DisableProximitySensorPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DisableProximitySensorPreference(Context context) {
    super(context);
  }

  @Override
  public void onClick(final View view) {
    super.onClick();

    if (PollEventsService.isRunning()) {
      PollEventsService.getInstance().refreshProximitySensor();
    }
  }
}
