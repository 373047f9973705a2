/*
 * Shows a non-cancelable dialog whose username field starts with the given name, and passes what
 * was typed to a Listener. OK passes the trimmed username and the password, and the negative
 * button reports a cancel. In both cases the base class handles the click before the listener is
 * called.
 */
package valnorel;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

/**
 * Asks for the username and password a provisioned account lacks; the username field starts with
 * the one given.
 */
public class CredentialsDialog extends ActionDialog {
    private final Listener listener;
    private final String username;
    private EditText usernameField;
    private EditText passwordField;

    public CredentialsDialog(Listener listener, String username) {
        super("CredentialsDialog");
        this.listener = listener;
        this.username = username;
        getInfoContainer().setPositiveButtonText(ValnorelApp.getInstance().getString(R.string.button_ok));
        setCancelable(false);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.credentials_dialog;
    }

    @Override
    public void bindViews(View view) {
        usernameField = view.findViewById(R.id.edittext_credentials_username_id);
        passwordField = view.findViewById(R.id.edittext_credentials_password_id);
        // bindViews has to run before any button click, because both click handlers read these
        // fields.
        usernameField.setText(username);
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        super.onPositiveButtonClick(view, dialog);
        // Only the username is trimmed; the password is passed as typed, so leading or trailing
        // spaces stay part of it.
        listener.onCredentialsEntered(usernameField.getText().toString().trim(), passwordField.getText().toString());
    }

    @Override
    public void onNegativeButtonClick(View view, Dialog dialog) {
        super.onNegativeButtonClick(view, dialog);
        listener.onCredentialsCancelled();
    }

    public interface Listener {
        void onCredentialsEntered(String username, String password);

        void onCredentialsCancelled();
    }
}
