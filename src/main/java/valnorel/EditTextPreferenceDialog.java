/*
 * Preference dialog fragment that binds its own title and OK and Cancel views in the custom
 * layout. newInstance puts the preference key in the "key" argument, which the androidx base class
 * reads to find its preference.
 */
package valnorel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreferenceDialogFragmentCompat;

import com.zoiperpremium.android.app.R;

/**
 * Text preference dialog over the layout custom_edittext_pref, which holds its own title and OK and
 * Cancel buttons (the wrappers clear the dialog's title and button texts).
 */
public class EditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {

    private EditText editText;

    public static EditTextPreferenceDialog newInstance(String key) {
        EditTextPreferenceDialog fragment = new EditTextPreferenceDialog();
        Bundle arguments = new Bundle(1);
        arguments.putString("key", key);
        fragment.setArguments(arguments);
        return fragment;
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // android.R.id.edit is the id the base class uses for its text field; getEditText returns
        // null until the view is bound.
        editText = view.findViewById(android.R.id.edit);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(getPreference().getTitle());
        view.findViewById(R.id.positive).setOnClickListener(v -> {
            // Passing BUTTON_POSITIVE to onClick records a positive choice, so the base class
            // saves the text when the dialog closes. Cancel only dismisses, so nothing is saved.
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            getDialog().dismiss();
        });
        view.findViewById(R.id.negative).setOnClickListener(v -> getDialog().dismiss());
    }
}
