/*
 * Shows a checkbox and two fields, which are visible only while the box is checked. Results go to
 * the host, if the host implements OptionalSettingsListener. The values are restored from shared
 * preferences when the view is created. They are written back on pause, skip and next, so the page
 * comes back as the user left it. Next with the box unchecked works like skip; with it checked, it
 * submits the normalized texts.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

/**
 * The wizard's optional page: an authentication username and an outbound proxy, used only while
 * the checkbox is on. The values are kept in the login preferences.
 */
public class OptionalSettingsFragment extends Fragment {

    private OptionalSettingsListener listener;
    private CheckBox optionalCheckBox;
    private EditText authenticationUsernameField;
    private EditText outboundProxyField;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the listener, listener stays null, and skip and next only
        // save the values.
        if (context instanceof OptionalSettingsListener) {
            listener = (OptionalSettingsListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.optional_settings_fragment, container, false);
        optionalCheckBox = view.findViewById(R.id.checkbox_optional_id);
        authenticationUsernameField = view.findViewById(R.id.edittext_authentication_username_id);
        outboundProxyField = view.findViewById(R.id.edittext_outbound_proxy_id);

        optionalCheckBox.setOnCheckedChangeListener((button, checked) -> showFields(checked));
        view.findViewById(R.id.button_optional_skip_id).setOnClickListener(v -> skip());
        view.findViewById(R.id.button_optional_next_id).setOnClickListener(v -> {
            // With the box unchecked, the typed values are still saved, but the listener gets no
            // values.
            if (!optionalCheckBox.isChecked()) {
                skip();
                return;
            }
            saveValues();
            if (listener != null) {
                // The listener gets normalized text, while saveValues stores the raw field text.
                listener.onOptionalSubmitted(StringUtils.normalize(authenticationUsernameField.getText().toString()),
                        StringUtils.normalize(outboundProxyField.getText().toString()));
            }
        });

        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        // A missing key gives null, which the field shows as empty text.
        authenticationUsernameField.setText(prefs.getString("login_authentication_username", null));
        outboundProxyField.setText(prefs.getString("login_outbound_proxy", null));
        optionalCheckBox.setChecked(prefs.getBoolean("login_optional_is_checked", false));
        // setChecked calls the change listener only when the state actually changes. This explicit
        // call therefore also hides the fields when the box stays unchecked.
        showFields(optionalCheckBox.isChecked());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveValues();
    }

    private void skip() {
        saveValues();
        if (listener != null) {
            listener.onOptionalSkipped();
        }
    }

    private void showFields(boolean shown) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        authenticationUsernameField.setVisibility(visibility);
        outboundProxyField.setVisibility(visibility);
    }

    private void saveValues() {
        // onPause can run without onCreateView having built the views. All three views are set
        // together, so checking the checkbox covers the fields as well.
        if (optionalCheckBox == null) {
            return;
        }
        // apply writes in the background, so the values may not be stored yet when this returns.
        ValnorelApp.getInstance().getPrefs().edit()
                .putString("login_authentication_username", authenticationUsernameField.getText().toString())
                .putString("login_outbound_proxy", outboundProxyField.getText().toString())
                .putBoolean("login_optional_is_checked", optionalCheckBox.isChecked())
                .apply();
    }

    public interface OptionalSettingsListener {
        void onOptionalSkipped();

        void onOptionalSubmitted(String authenticationUsername, String outboundProxy);
    }
}
