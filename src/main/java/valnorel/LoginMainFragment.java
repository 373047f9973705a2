/*
 * Shows the username and password login page and turns the Login button into a request to the host
 * listener. A blank username leads to a confirmation dialog and a blank password to a second one;
 * onDialogConfirmed continues the chain, and submitCredentials finally saves and sends the trimmed
 * values. Focusing either field hides the logo, the QR entry and the create-account button and
 * sets credentialsFocused, which a back press or a touch on the page undoes. The listener comes
 * from setListener or, when none is set, from the attached activity.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.widget.TextInputLayoutHelper;
import com.zoiperpremium.android.app.R;

public class LoginMainFragment extends Fragment implements View.OnClickListener, LoginPageHost, DialogCallbacks {

    private EditText usernameField;
    private EditText passwordField;
    private Button createAccountButton;
    private LoginMainListener listener;
    private ImageView logoView;
    private ImageView qrImage;
    private TextView qrLoginText;
    /**
     * True while the other controls are hidden for typing; set by onFocusChanged, cleared on back,
     * on an outside touch or on submit.
     */
    private boolean credentialsFocused = false;
    private String username;
    /**
     * Last typed password; only the field and the instance state hold it.
     */
    private String password;
    /**
     * Makes the typing analytics event fire at most once per fragment instance.
     */
    private boolean typingStarted = false;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_create_account_id) {
            if (listener != null) {
                listener.onCreateAccountClicked();
            }
        } else if (id == R.id.button_login_id) {
            // A blank or spaces-only username empties the field, and the anonymous registration
            // dialog asks for confirmation instead of logging in.
            if (TextUtils.isEmpty(usernameField.getText().toString().trim())) {
                usernameField.setText("");
                usernameField.requestFocus();
                hideLoginButtons();
                showAnonymousRegistrationDialog();
            } else {
                // A non-empty username goes on from here to the password check.
                onLoginClicked();
            }
        }
    }

    public void clearFocusAndHideKeyboard() {
        usernameField.clearFocus();
        passwordField.clearFocus();
        KeyboardUtils.hideSoftKeyboard(getView());
    }

    public void hideLoginButtons() {
        createAccountButton.setVisibility(View.INVISIBLE);
        logoView.setVisibility(View.GONE);
        qrImage.setVisibility(View.GONE);
        qrLoginText.setVisibility(View.GONE);
    }

    /**
     * Returns true when the press was used to leave typing mode, so the caller should not handle
     * it further.
     */
    public boolean onBackPressed() {
        if (credentialsFocused) {
            showLoginButtons();
            clearFocusAndHideKeyboard();
            credentialsFocused = false;
            return true;
        } else {
            return false;
        }
    }

    public void showLoginButtons() {
        createAccountButton.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
        qrImage.setVisibility(View.VISIBLE);
        qrLoginText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A page restored after the activity was recreated was not made by its adapter.
        if (listener == null && context instanceof LoginMainListener) {
            listener = (LoginMainListener) context;
        }
    }

    public void setListener(LoginMainListener listener) {
        this.listener = listener;
    }

    /**
     * Only gaining focus matters; losing focus leaves the controls hidden until a back press or an
     * outside touch restores them.
     */
    public void onFocusChanged(View v, boolean focused) {
        if (focused) {
            hideLoginButtons();
            credentialsFocused = true;
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onDialogConfirmed(String tag) {
        // Confirming anonymous registration still passes through the password check before
        // anything is submitted.
        if (tag.equals("AnonymousRegistrationDialogFragment")) {
            onAnonymousRegistrationConfirmed();
        }
        // Confirming a login without a password submits at once with the empty password.
        if (tag.equals("AuthenticationWithoutPasswordDialogFragment")) {
            submitCredentials();
        }
    }

    @Override
    public void onDialogCancelled(String tag) {
        // Cancelling returns focus to the field the dialog was about and shows the keyboard.
        if (tag.equals("AnonymousRegistrationDialogFragment")) {
            usernameField.requestFocus();
            KeyboardUtils.showSoftKeyboard(getView());
        }
        if (tag.equals("AuthenticationWithoutPasswordDialogFragment")) {
            passwordField.requestFocus();
            KeyboardUtils.showSoftKeyboard(getView());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the keyboard on becoming visible unless the fields are in typing mode.
        if (isVisibleToUser && !credentialsFocused) {
            KeyboardUtils.hideSoftKeyboard(getView());
        }
        if(isVisibleToUser) {
            // Reloads the stored username each time the page is shown; the password comes from
            // this instance's cached value.
            loadSavedCredentials();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled()) {
            Logger.log("LoginMainFragment", "onCreateView");
        }
        View view = inflater.inflate(R.layout.login_main_fragment, container, false);
        // Returning false lets the touch reach other handlers after typing mode is left.
        view.setOnTouchListener((v, event) -> {
            hideKeyboardAndHideOptions();
            return false;
        });

        TextInputLayoutHelper usernameLayout = view.findViewById(R.id.textinputlayout_username_id);
        TextInputLayoutHelper passwordLayout = view.findViewById(R.id.textinputlayout_password_id);

        // Both layouts report focus changes through onFocusChanged, which enters typing mode.
        usernameLayout.setFocusChangeListener(this::onFocusChanged);
        passwordLayout.setFocusChangeListener(this::onFocusChanged);

        usernameField = view.findViewById(R.id.edittext_username_id);
        passwordField = view.findViewById(R.id.edittext_password_id);


        // One shared watcher for both fields; it only feeds the typing analytics event.
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        createAccountButton = view.findViewById(R.id.button_create_account_id);
        createAccountButton.setOnClickListener(this);

        logoView = view.findViewById(R.id.imageview_logo_id);

        // listener for login via qr
        QrClickListener listener = new QrClickListener();
        qrImage = view.findViewById(R.id.imageview_qr_id);
        qrImage.setOnClickListener(listener);
        qrLoginText = view.findViewById(R.id.textview_log_with_qr_id);
        qrLoginText.setOnClickListener(listener);

        Button loginButton = view.findViewById(R.id.button_login_id);
        loginButton.setOnClickListener(this);

        // The password is kept only in the instance state, never in the preferences.
        if (savedInstanceState != null) {
            password = savedInstanceState.getString("login_password");
        }
        // Fills the fields now; onResume fills them again from the same cached values.
        loadSavedCredentials();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (DebugFlags.isEnabled()) {
            Logger.log("LoginMainFragment", "onViewCreated");
        }
        View scrollView = view.findViewById(androidx.preference.R.id.scrollView);
        scrollView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.login_activity_background));

        View loginFragment = view.findViewById(R.id.login_main_fragment);
        loginFragment.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.login_activity_background));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Overwrites the fields with the values last cached by saveCredentials or
        // loadSavedCredentials.
        usernameField.setText(username);
        passwordField.setText(password);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save input values
        saveCredentials();
        // Read back in onCreateView when the fragment is recreated.
        outState.putString("login_password", password);
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardUtils.hideSoftKeyboard(getView());
    }

    private void hideKeyboardAndHideOptions() {
        // Outside typing mode a touch on the page does nothing.
        if (credentialsFocused) {
            if (usernameField.isFocused()) {
                hideKeyboard(usernameField);
            }
            if (passwordField.isFocused()) {
                hideKeyboard(passwordField);
            }

            showLoginButtons();
            clearFocusAndHideKeyboard();
            credentialsFocused = false;
        }
    }

    private void loadSavedCredentials() {
        // Retrieve the username from a previous session; the password is the one last typed
        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        // Null when no username was ever saved; setText then shows an empty field.
        username = prefs.getString("login_username", null);

        if (usernameField != null) {
            usernameField.setText(username);
        }
        if (passwordField != null) {
            // Gets the cached password, so a fresh instance without saved state shows an empty
            // field.
            passwordField.setText(password);
        }
    }

    private void showAnonymousRegistrationDialog() {
        FragmentActivity activity = getActivity();
        // Without an activity there is no fragment manager to show the dialog, so the step is
        // skipped and logged only when DebugFlags is enabled.
        if (activity == null) {
            if (DebugFlags.isEnabled()) {
                Logger.log("LoginMainFragment", "Cannot show AnonymousRegistration dialog - activity is null");
            }
            return;
        }

        // The fields lose focus and the keyboard is hidden before the dialog opens.
        AnonymousRegistrationDialog dialog = new AnonymousRegistrationDialog(getContext(), this);
        clearFocusAndHideKeyboard();
        dialog.show(activity.getSupportFragmentManager());
    }

    private void onAnonymousRegistrationConfirmed() {
        // A blank password goes through the auth-without-password dialog, whose confirmation calls
        // submitCredentials directly.
        if (TextUtils.isEmpty(passwordField.getText().toString().trim())) {
            passwordField.setText("");
            showAuthWithoutPasswordDialog();
        } else {
            clearFocusAndHideKeyboard();
            submitCredentials();
        }
    }

    private void submitCredentials() {
        // saveCredentials reads the fields first, so the values sent are the trimmed field
        // contents at this moment.
        saveCredentials();
        Credentials credentials = new Credentials(username, password);
        // Leaves typing mode without showing the hidden controls again.
        credentialsFocused = false;
        if (listener != null) {
            listener.onLoginRequested(credentials);
        }
    }

    private void saveCredentials() {
        // Save input values
        if (usernameField != null) {
            // Trimmed, so the stored and sent username has no leading or trailing spaces.
            username = usernameField.getText().toString().trim();
        }

        if (passwordField != null) {
            password = passwordField.getText().toString().trim();
        }

        // Only the username is written to the preferences; the password read above stays in
        // memory.
        if (username != null && password != null) {
            SharedPreferences.Editor ed = ValnorelApp.getInstance().getPrefs().edit();
            ed.putString("login_username", username);

            ed.apply();
        }
    }

    private void showAuthWithoutPasswordDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            if (DebugFlags.isEnabled()) {
                Logger.log("LoginMainFragment", "Cannot show AuthenticationWithoutPassword dialog - activity is null");
            }
            return;
        }

        AuthWithoutPasswordDialog dialog = new AuthWithoutPasswordDialog(getContext(), this);
        clearFocusAndHideKeyboard();
        dialog.show(activity.getSupportFragmentManager());
    }

    private void onLoginClicked() {
        // These locals shadow the fields and serve only the empty check; submission later rereads
        // the fields.
        String username = usernameField != null ? usernameField.getText().toString().trim() : "";
        String password = passwordField != null ? passwordField.getText().toString().trim() : "";

        Credentials credentials = new Credentials(username, password);

        if (credentials.getUsername() == null || credentials.getUsername().isEmpty()) {
            showAnonymousRegistrationDialog();
        } else {
            onAnonymousRegistrationConfirmed();
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on the first change that leaves a field non-empty, including text set by
            // loadSavedCredentials or onResume.
            if(!typingStarted && s.length() > 0) {
                Analytics.logEvent(getContext(), "login_fields_type");
                typingStarted = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    public interface LoginMainListener {
        void onLoginRequested(Credentials credentials);

        void onCreateAccountClicked();

        void onQrLoginRequested();
    }

    class QrClickListener implements View.OnClickListener {
        /**
         * Private constructor; instances are made inside this fragment for the QR image and its
         * caption.
         */
        private QrClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Without a listener the QR click is ignored and not logged.
            if (listener != null) {
                Analytics.logEvent(view.getContext().getApplicationContext(), "login_click_qr");
                listener.onQrLoginRequested();
            }
        }
    }

}
