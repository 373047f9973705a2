/*
 * Keeps a colour as a persisted int, defaulting to the colour given in XML, and shows it as the
 * row's icon and as a #RRGGBB summary. showDialog opens a text field holding the current colour in
 * hex. OK parses the text and lets the change listener veto it, and only then is the colour stored
 * and shown. Text that does not parse shows a toast and leaves the value alone.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.DialogPreference;

import com.zoiperpremium.android.app.R;

/**
 * One colour of the colour picker. Its key is "color_" and the name of the colour or drawable it
 * replaces (see ThemeFactory); its default is that resource's colour. The colour is entered as
 * #RRGGBB and shown as the row's icon.
 */
public class CustomColorPreference extends DialogPreference {

    /**
     * Stays 0, a fully transparent black, when XML gives no default.
     */
    private int defaultColor;

    public CustomColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to black when the attribute holds no value.
        return a.getColor(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (defaultValue != null) {
            defaultColor = (Integer) defaultValue;
        }
        // A persisted colour wins over the default, and the icon and summary are refreshed in
        // either case.
        showColor(getPersistedInt(defaultColor));
    }

    public void showDialog(Fragment fragment, int requestCode) {
        Context context = fragment.requireContext();
        EditText input = new EditText(context);
        // Plain text input, so that # and hex letters can be typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Masking drops the alpha byte, so 0xFF336699 is shown as #336699.
        input.setText(String.format("#%06X", getPersistedInt(defaultColor) & 0xFFFFFF));
        new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setView(input)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    try {
                        // parseColor accepts #RRGGBB, #AARRGGBB and some colour names, gives
                        // six-digit values full alpha, and throws IllegalArgumentException for
                        // anything else.
                        int color = Color.parseColor(input.getText().toString().trim());
                        // A listener that returns false cancels the change before anything is
                        // stored.
                        if (callChangeListener(color)) {
                            persistInt(color);
                            showColor(color);
                        }
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(context, R.string.color_not_valid, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    private void showColor(int color) {
        setIcon(new ColorDrawable(color));
        // The summary drops the alpha like the dialog does, so a half-transparent colour shows
        // only its RGB digits.
        setSummary(String.format("#%06X", color & 0xFFFFFF));
    }
}
