/*
 * A seek-bar dialog preference that shows the stored speaker gain as its summary. Each constructor
 * runs init once, which reads the integer from the default shared preferences, falling back to a
 * ConfigFactory value, and sets the summary to the number plus a localized unit string.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

import com.zoiperpremium.android.app.R;

import valnorel.ConfigFactory;

public class SpeakerGainPreferenceDialog extends CustomSeekBarPreferenceDialog {

    public SpeakerGainPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SpeakerGainPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpeakerGainPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeakerGainPreferenceDialog(Context context) {
        super(context);
        init();
    }

    /**
     * The summary is computed only at construction, so a later stored value shows only after the
     * preference is recreated.
     */
    private void init() {
        int speakerGain = readGain();
        CharSequence gainLabel = formatGain(speakerGain);
        setSummary(gainLabel.toString());
        setDialogLayoutResource(R.layout.preference_dialog_seekbar);
    }

    /**
     * Appends the localized unit string directly after the number, so a gain of 6 gives "6"
     * followed by that string, and a negative gain keeps its minus sign.
     */
    private CharSequence formatGain(int gain) {
        StringBuilder sb = new StringBuilder();
        sb.append(gain);
        sb.append(getContext().getString(R.string.speaker_gain_db_value));
        return sb;
    }

    private int readGain() {
        return super.getIntPreference("speaker_g\u0430in", ConfigFactory.getInstance().getInt(507));
    }
}
