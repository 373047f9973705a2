/*
 * Keeps the audio driver list setting in step with the VoIP engine. Construction registers the
 * preference as its own change listener and then preselects the second list entry on matching
 * devices. Each later change is parsed as an integer and pushed to the engine through
 * setAudioDriver, followed by applyAudioSettings.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.valnorel.android.preferences.api.ListPreferenceWrapper;

import valnorel.AccountException;
import valnorel.PhoneUtils;
import valnorel.VoipContext;

public class AudioDriverPreference extends ListPreferenceWrapper
        implements Preference.OnPreferenceChangeListener {

  // Manufacturer and model pairs for which the second driver entry is preselected
  private static final String[][] DEVICE_MODELS = new String[][]{
      {"TCT", "all"}, {"MOTOROLA", "XT914"}, {"MOTOROLA", "XT915"},
      {"MOTOROLA", "XT916"}, {"MOTOROLA", "XT917"}, {"MOTOROLA", "XT918"},
      {"MOTOROLA", "XT919"}, {"MOTOROLA", "XT920"}, {"MOTOROLA", "XT922"},
      {"MOTOROLA", "mb860"}, {"MOTOROLA", "mb870"}, {"HTC", "One_M8"}};

  private void initialize() {
    this.setOnPreferenceChangeListener(this);
    applyDevicesSettings();
  }

  public AudioDriverPreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    initialize();
  }

  public AudioDriverPreference(final Context context) {
    super(context);

    initialize();
  }

  @Override
  public boolean onPreferenceChange(
      final Preference preference, final Object newValue) {

    // The new value must be a decimal integer string; anything else makes Integer.parseInt throw
    // NumberFormatException, which is not caught here. Returning true lets the value be stored.
    setDriver((String) newValue);

    return true;
  }

  private void applyDevicesSettings() {

    for (final String[] model : DEVICE_MODELS) {

      if ((Build.MANUFACTURER.equalsIgnoreCase(model[0]))
          && (Build.MODEL.equalsIgnoreCase(model[1]) ||
          model[1].equalsIgnoreCase("all"))) {

        setValueIndex(1);
      }
    }
  }

  private void setDriver(final String driverType) {
    final VoipContext vc = VoipContext.getInstance();
    final int driver = Integer.parseInt(driverType);

    try {
      // Engine errors arrive as AccountException and go to PhoneUtils.handleException;
      // applyAudioSettings is skipped when setAudioDriver throws.
      vc.setAudioDriver(driver, 0, 0);
      vc.applyAudioSettings();
    } catch (AccountException e) {

      PhoneUtils.handleException("AudioDriverPreference", e);
    }
  }

}
