/*
 * Maps a value range onto a SeekBar that starts at zero by shifting every value by min; setValue,
 * getValue and the listener all convert through that offset. The caller builds the dialog and then
 * sets its value text, buttons and listener. The dialog itself never updates the value text.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zoiperpremium.android.app.R;

/**
 * A dialog with a title, a slider from min to max, a text for the current value and two buttons.
 * The listener hears every move of the slider.
 */
public class SliderDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface Listener {
        void onValueChanged(int value);
    }

    private final int min;
    private final SeekBar seekBar;
    private final TextView valueText;
    private Listener listener;

    public SliderDialog(Context context, String title, int min, int max) {
        super(context);
        this.min = min;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.slider_dialog);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        valueText = findViewById(R.id.seekbar_value);
        seekBar = findViewById(R.id.seekbar);
        // The bar covers 0 to max - min. With min 10 and max 50 it runs from 0 to 40, and
        // setValue(25) puts the progress at 15.
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setValue(int value) {
        seekBar.setProgress(value - min);
    }

    public int getValue() {
        return seekBar.getProgress() + min;
    }

    public void setValueText(CharSequence text) {
        valueText.setText(text);
    }

    public void setPositiveButton(DialogButton.Config config) {
        bindButton(R.id.positive, config);
    }

    public void setNegativeButton(DialogButton.Config config) {
        bindButton(R.id.negative, config);
    }

    /**
     * A button becomes visible only once it is bound. Its click hands this dialog to the config's
     * listener; the dialog does not dismiss itself.
     */
    private void bindButton(int id, DialogButton.Config config) {
        Button button = findViewById(id);
        button.setText(config.text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> config.listener.onClick(this));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for setProgress calls alike. The listener gets the shifted
        // value, so progress 15 with min 10 reports 25.
        if (listener != null) {
            listener.onValueChanged(progress + min);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
