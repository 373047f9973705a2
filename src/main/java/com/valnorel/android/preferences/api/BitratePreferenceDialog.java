/*
 * Shows the stored video bitrate as a readable summary on a seek-bar dialog preference. Each
 * constructor runs init once, which reads the integer from the default shared preferences, formats
 * it in Kbits or Mbits, and sets the summary and the seek-bar dialog layout.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

import com.zoiperpremium.android.app.R;

import valnorel.ConfigFactory;

public class BitratePreferenceDialog extends CustomSeekBarPreferenceDialog {

    public BitratePreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public BitratePreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BitratePreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BitratePreferenceDialog(Context context) {
        super(context);
        init();
    }

    /**
     * The summary is computed only here, at construction, so a later change to the stored value
     * shows only when the preference is recreated.
     */
    private void init() {
        int bitrate = readBitrate();
        String bitrateLabel = formatBitrate(bitrate);
        setSummary(bitrateLabel);
        setDialogLayoutResource(R.layout.preference_dialog_seekbar);
    }

    /**
     * Integer division to kilobits truncates, so 64000 gives "64 Kbits" and 999 gives "0 Kbits".
     * From 1000 kilobits up, the value is divided by 1000.0, so 2500000 gives "2.5 Mbits" and
     * 1000000 gives "1.0 Mbits".
     */
    private String formatBitrate(int bitrate){
        String bitrateLabel;
        int valueInKbits = bitrate/1000;
        if(valueInKbits < 1000) {
            bitrateLabel = String.valueOf(valueInKbits);
            bitrateLabel += " Kbits";
        } else {
            double valueInMbits = valueInKbits/1000.0;
            bitrateLabel = String.valueOf(valueInMbits);
            bitrateLabel += " Mbits";
        }
        return bitrateLabel;
    }

    /**
     * Falls back to the ConfigFactory value when the key is absent.
     */
    private int readBitrate() {
        return super.getIntPreference("video_bitrate_int_value", ConfigFactory.getInstance().getInt(2705));
    }

}
