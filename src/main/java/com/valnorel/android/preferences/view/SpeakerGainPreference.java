/*
 * Lets the user set the speaker gain with a slider dialog, stores it in shared preferences and
 * applies it to the VoIP engine. A click opens the dialog at the stored gain or a config default.
 * Slider moves only update the shown text. OK saves the gain, refreshes the summary, then calls
 * setSpeakerGain. The slider runs from 2 to 40 and is shifted by 20, so gains range from -18 to
 * 20.
 */
package com.valnorel.android.preferences.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.valnorel.android.preferences.api.PreferenceSummary;
import com.valnorel.android.preferences.api.PreferenceWrapper;
import com.zoiperpremium.android.app.R;

import valnorel.AccountException;
import valnorel.ConfigFactory;
import valnorel.DialogButton;
import valnorel.ListViewStyler;
import valnorel.PhoneUtils;
import valnorel.SliderDialog;
import valnorel.VoipContext;

public final class SpeakerGainPreference extends PreferenceWrapper
        implements Preference.OnPreferenceClickListener, SliderDialog.Listener {

  /**
   * Replaced on each showGainDialog call; onValueChanged writes its text to the latest one.
   */
  private SliderDialog dialog;

  public SpeakerGainPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SpeakerGainPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void updateSummary() {
    final int gain = loadGain();

    final PreferenceSummary summary = getPreferenceSummary();
    final CharSequence gainText = formatGain(gain);
    summary.setText(gainText.toString());

    setSummary(summary.toString());
  }

  @Override
  public void init() {
    super.init();
    setOnPreferenceClickListener(this);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    showGainDialog();
    return false;
  }

  /**
   * Applies a gain to the engine, enabling speaker gain before setting the value. A gain equal to
   * the config default only disables it, so if the default were 0, a gain of 0 disables it while 6
   * enables it and sets 6.
   */
  public void setSpeakerGain(final int db) {
    final VoipContext vc = VoipContext.getInstance();

    try {
      final int defaultGain = ConfigFactory.getConfig().getInt(507);

      // The default gain switches the speaker gain off
      if (db == defaultGain) {
        vc.setSpeakerGainEnabled(false);
      } else {
        vc.setSpeakerGainEnabled(true);
        vc.setSpeakerGain(db);
      }
    } catch (AccountException e) {
      PhoneUtils.handleException("SpeakerGainPreference", e);
    }
  }

  @Override
  public void onValueChanged(final int value) {
    // Only the text changes while sliding, and nothing is saved until OK; slider 26 shows gain 6.
    final int gain = fromSliderValue(value);
    final CharSequence gainText = formatGain(gain);
    dialog.setValueText(gainText);
  }

  private void showGainDialog() {
    final Context context = getContext();
    final String positiveButtonCaption = context.getString(R.string.button_ok);
    final int gain = loadGain();

    final DialogButton.Config positiveButton = new DialogButton.Config(positiveButtonCaption,
            new GainDialogListener());
    final DialogButton.Config negativeButton = ListViewStyler.createNegativeButton(context);

    final String title = context.getString(R.string.pref_label_set_speaker_gain);
    final int min = 2;
    final int max = 40;

    dialog = new SliderDialog(context, title, min, max);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);
    dialog.setListener(this);
    dialog.setPositiveButton(positiveButton);
    dialog.setNegativeButton(negativeButton);
    dialog.setValueText(formatGain(gain));
    // The stored gain is shifted up by 20 for the slider, so a stored -5 starts the slider at 15.
    dialog.setValue(toSliderValue(gain));
    dialog.show();
  }

  private int loadGain() {
    final SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(getContext());
    final int defaultValue = ConfigFactory.getConfig().getInt(507);
    // saveGain must use exactly the same key, character for character, or saved gains will not be
    // read back.
    return sharedPreferences.getInt("speaker_g\u0430in", defaultValue);
  }

  private CharSequence formatGain(final int gain) {
    // The gain number is followed directly by the speaker_gain_db_value string, with no separator
    // added here.
    return gain + getContext().getString(R.string.speaker_gain_db_value);
  }

  private void saveGain(final int gain) {
    final SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(getContext());
    final SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putInt("speaker_g\u0430in", gain);
    editor.apply();
  }

  private int fromSliderValue(final int value) {
    final int offset = -20;
    return value + offset;
  }

  private int toSliderValue(final int value) {
    final int offset = 20;
    return value + offset;
  }

  class GainDialogListener implements DialogButton.Listener {
    private GainDialogListener() {}

    @Override
    public void onClick(final Dialog dialog) {
      // The slider value is read from the dialog itself rather than tracked through
      // onValueChanged, so pressing OK without moving the slider saves the initial gain.
      final SliderDialog sliderDialog = (SliderDialog) dialog;
      final int value = sliderDialog.getValue();
      final int gain = fromSliderValue(value);

      // Saving comes first so that updateSummary, which reloads from preferences, shows the new
      // gain; the engine is updated last.
      saveGain(gain);
      updateSummary();
      setSpeakerGain(gain);
      sliderDialog.dismiss();
    }
  }

}
