package valnorel

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.rarepebble.colorpicker.R

/**
 * Seek bar dialog for a speaker gain between -20 and 20, shown with a unit suffix.
 */
public class SpeakerGainPreferenceDialog : SeekBarPreferenceDialog() {
    private lateinit var seekBarValue: TextView

    override fun onPrepareView(view: View) {
        // no-op
    }

    override fun onBindDialogView(view: View) {
        seekBarValue = view.findViewById<View>(R.id.seekbar_value) as TextView
        // Falls back to the configured integer when no gain is stored; !! throws if the
        // configuration has none.
        val seekBarProgress = readGain()
        seekBarValue.text = formatGainValue(seekBarProgress)
        val seekBar = view.findViewById<View>(R.id.seekbar) as SeekBar
        seekBar.progress = 2
        // Progress 0..40 stands for a gain of -20..20
        seekBar.max = 40
        // Stored gain -5 maps to progress 15.
        seekBar.progress = gainToProgress(seekBarProgress)
        super.onBindDialogView(view)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val gain = progressToGain(progress)
        seekBarValue.text = formatGainValue(gain)
    }

    override fun onClick(view: View, which: Int) {
        val gain = progressToGain(which)
        saveGain(gain)
        applyGainToVoip(gain)
        onDialogClosed(true)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            dialog?.dismiss()
            // The summary becomes the label text, unit suffix included, only if the change
            // listener accepts it.
            if (preference.callChangeListener(seekBarValue.text)) {
                preference.summary = seekBarValue.text
            }
        }
    }

    // Formats the gain value for display.
    private fun formatGainValue(gain: Int): CharSequence {
        return StringBuilder().append(gain.toString()).append(context?.getString(com.zoiperpremium.android.app.R.string.speaker_gain_db_value)).toString()
    }

    // Reads the stored gain value from preferences.
    private fun readGain(): Int {
        return readInt("speaker_g\u0430in", ConfigFactory.getInstance().getInteger(507)!!)
    }

    // Saves the gain setting to preferences.
    private fun saveGain(gain: Int) {
        writeInt("speaker_g\u0430in", gain)
    }

    // Applies the gain value to VoipContext.
    private fun applyGainToVoip(gain: Int) {
        val voipContext = VoipContext.getInstance()
        try {
            val confGain = ConfigFactory.getInstance().getInteger(507)
            // A gain equal to the configured one only disables speaker gain; any other gain, or
            // no configured value, enables it and then sets the gain.
            if (confGain == null || gain != confGain) {
                voipContext.setSpeakerGainEnabled(true)
                voipContext.setSpeakerGain(gain)
            } else {
                voipContext.setSpeakerGainEnabled(false)
            }
        } catch (e: AccountException) {
            // The exception is handled here and not rethrown; the gain has already been saved.
            ExceptionHandler.handleException("SpeakerGainPreferenceDialog", e)
        }
    }

    // Converts seekbar progress to gain value.
    private fun progressToGain(progress: Int): Int {
        // Progress 0 gives -20, 40 gives 20.
        return progress - 20
    }

    // Converts gain to seekbar progress.
    private fun gainToProgress(gain: Int): Int {
        return gain + 20
    }

    companion object Factory {

        @JvmStatic
        fun newInstance(key: String): SpeakerGainPreferenceDialog {
            val fragment = SpeakerGainPreferenceDialog()
            val arguments = Bundle(1)
            arguments.putString("key", key)
            fragment.arguments = arguments
            return fragment
        }
    }
}
