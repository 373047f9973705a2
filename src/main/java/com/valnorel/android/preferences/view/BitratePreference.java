/*
 * Lets the user pick a video bitrate with a slider dialog and keeps it in shared preferences. A
 * click opens the dialog, seeded from the stored value or a config default. Each slider move
 * updates selectedBitrate and the shown text through onValueChanged. The OK button saves
 * selectedBitrate, refreshes the summary and closes the dialog. The stored value is in bits while
 * the slider works in kbits, so values pass through toBits and toKbits at each boundary.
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

import valnorel.ConfigFactory;
import valnorel.DialogButton;
import valnorel.ListViewStyler;
import valnorel.SliderDialog;

public class BitratePreference extends PreferenceWrapper
        implements Preference.OnPreferenceClickListener, SliderDialog.Listener {

  /**
   * Created anew by each showBitrateDialog call and used by onValueChanged to update its text, so
   * onValueChanged relies on a dialog having been shown.
   */
  private SliderDialog dialog;
  /**
   * Bitrate in bits, written only by onValueChanged and read when OK is pressed; for example,
   * slider 512 stores 512000.
   */
  private int selectedBitrate;

  public BitratePreference(final Context context, final AttributeSet attrs,
                           final int defStyle) {
    super(context, attrs, defStyle);
  }

  public BitratePreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void updateSummary() {
    final int bitrate = loadBitrate();
    String summary = formatBitrate(bitrate);

    final PreferenceSummary preferenceSummary = getPreferenceSummary();
    preferenceSummary.setText(summary);

    setSummary(preferenceSummary.toString());
  }

  @Override
  public void init() {
    super.init();

    setOnPreferenceClickListener(this);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    showBitrateDialog();
    return false;
  }

  @Override
  public void onValueChanged(int value) {
    final int valueInBits;

    // Slider values of 64 or less are raised to 64 kbits. For slider 512, valueInBits becomes
    // 512000000 and formatBitrate receives 512000, which it shows as 512 Kbits.
    if (value <= 64) {
      valueInBits = toBits(64 * 1000);
      selectedBitrate = 64 * 1000;
    } else {
      selectedBitrate = value * 1000;
      valueInBits = toBits(selectedBitrate);
    }

    dialog.setValueText(formatBitrate(valueInBits / 1000));
  }

  private void showBitrateDialog() {
    final Context context = getContext();
    final String positiveButtonCaption = context.getString(R.string.button_ok);
    final int initialValue = loadBitrate();

    final DialogButton.Config positiveButton =
            new DialogButton.Config(positiveButtonCaption, new BitrateDialogListener());
    final DialogButton.Config negativeButton = ListViewStyler.createNegativeButton(context);

    final String text = context.getString(R.string.video_bitrate);

    // Values in kbits
    final int min = 256;
    final int max = 2000;

    dialog = new SliderDialog(context, text, min, max);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);
    dialog.setListener(this);
    dialog.setPositiveButton(positiveButton);
    dialog.setNegativeButton(negativeButton);
    dialog.setValueText(formatBitrate(initialValue));
    // The stored bits are divided by 1000 for the slider, so a stored 512000 puts the slider at
    // 512.
    dialog.setValue(toKbits(initialValue));
    dialog.show();
  }

  private int toKbits(int valueInBits) {
    return valueInBits / 1000;
  }

  private int toBits(int value) {
    return value * 1000;
  }

  private int loadBitrate() {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    final int defaultValue = ConfigFactory.getConfig().getInt(2705);

    return sharedPreferences.getInt("video_bitrate_int_value", defaultValue);
  }

  private String formatBitrate(final int valueInBits) {
    final int valueInKbits = valueInBits / 1000;
    String text;

    // Below 1000 kbits the text shows whole kbits; from 1000 up the value is divided as a double,
    // so 1500 kbits reads "1.5 Mbits" and 2000 reads "2.0 Mbits".
    if (valueInKbits < 1000) {
      text = String.valueOf(valueInKbits) + " Kbits";
    } else {
      text = String.valueOf((double) valueInKbits / 1000) + " Mbits";
    }

    return text;
  }

  private void saveBitrate(final int bitrate) {
    final SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(getContext());
    final SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putInt("video_bitrate_int_value", bitrate);
    // apply() updates the in-memory preferences at once, so the updateSummary call that follows
    // already reads the new value.
    editor.apply();
  }

  class BitrateDialogListener implements DialogButton.Listener {
    private BitrateDialogListener() {}

    @Override
    public void onClick(final Dialog dialog) {
      saveBitrate(selectedBitrate);
      updateSummary();
      dialog.dismiss();
    }
  }
}
