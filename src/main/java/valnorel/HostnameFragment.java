/*
 * Watches the typed host, checks its SIP URI format, starts a reachability check and colours the
 * Next button by the result. Each text change normalizes the input and calls checkHostname, which
 * stops the previous validator and cancels the previous task before starting new ones. Validator
 * results may arrive on a worker thread, so colour changes are posted to the UI thread. Next
 * branches on formatValid and hostnameValid to submit the host or show one of three dialogs. The
 * field is filled from the activity intent or the "login_hostname" preference, and saved back
 * there with the instance state.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

public class HostnameFragment extends Fragment implements TextWatcher, HostnameValidator.ValidationListener,
HostnameCheckTask.CheckListener, MessageDialogFragment.Listener, UnreachableHostDialog.Listener {

    private static final String TAG = "HostnameFragment";

    private EditText hostnameInput;
    private TextView nextButton;
    private HostnameListener listener;
    /**
     * Last known host text: loaded in setUserVisibleHint, refreshed in onSaveInstanceState and
     * written back to the field in onResume.
     */
    private String hostname;
    private ThemeColorProvider themeColors;
    private HostnameValidator validator;
    private HostnameCheckTask checkTask;

    private boolean dnsChecked = false;
    /**
     * Written from validator callbacks, which can run on the socket thread, and read by the Next
     * click handler on the UI thread.
     */
    private volatile boolean hostnameValid = false;
    /**
     * Starts true so that an empty, never-checked field leads Next to the empty-host dialog rather
     * than the format dialog.
     */
    private boolean formatValid = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The intent extra takes precedence; the saved preference is used only when the extra
            // is absent or empty.
            Intent intent = getActivity() != null ? getActivity().getIntent() : null;
            if (intent != null) {
                hostname = intent.getStringExtra("HostnameFragment.hostname");
            }

            if(TextUtils.isEmpty(hostname))
                hostname = ValnorelApp.getInstance().getPrefs()
                .getString("login_hostname", null);

            if (hostnameInput != null && hostname != null) {
                hostnameInput.setText(hostname);
                checkHostname(hostname);
            }
            if (hostnameInput != null) {
                hostnameInput.requestFocus();
            }
            if (getView() != null) {
                KeyboardUtils.showSoftKeyboard(getView());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled()) {
            Logger.log("HostnameFragment", "onCreateView");
        }
        View view = inflater.inflate(R.layout.hostname_fragment, container, false);
        // Touching the page outside the field dismisses the keyboard; returning false leaves the
        // touch unconsumed for other handlers.
        view.setOnTouchListener((v, event) -> {
            hideKeyboardAndClearFocus();
            return false;
        });

        themeColors = ThemeFactory.getColorProvider();

        hostnameInput = view.findViewById(R.id.edittext_hostname_id);
        hostnameInput.addTextChangedListener(this);

        nextButton = view.findViewById(R.id.textview_next_id);
        // Next starts in the disabled colour until a validator reports success; it stays
        // clickable, so the colour is only a hint.
        setNextButtonColor(themeColors.getColor(R.color.hostname_next_disabled));
        nextButton.setOnClickListener(v -> {
            // Order of checks: a format error comes first, then a reachable host is submitted,
            // then non-empty but unreachable text gets the unreachable dialog, and an empty field
            // gets the empty-host dialog.
            if (!formatValid) {
                showWrongFormatDialog();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("valid", hostnameValid);
            // The analytics event records whether the host was reachable at the moment of the
            // click.
            Analytics.logEvent(getContext(), "hostname_click_next", bundle);
            if (hostnameValid) {
                onHostnameValidated();
                next();
            } else if (hostnameInput.getText() != null && !TextUtils.isEmpty(StringUtils.normalize(hostnameInput.getText().toString()))) {
                showUnreachableHostDialog();
            } else {
                showEmptyHostnameDialog();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (DebugFlags.isEnabled()) {
            Logger.log("HostnameFragment", "onViewCreated");
        }
        View hostnameFragment = view.findViewById(R.id.hostname_fragment);
        hostnameFragment.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.login_activity_background));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the text fires onTextChanged, so resuming reruns the check for the stored host;
        // a null host gives an empty field and the reset branch there.
        hostnameInput.setText(hostname);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (hostnameInput != null) {
            // Takes the raw field text, not the normalized form, so the same text reappears in the
            // field later.
            hostname = hostnameInput.getText().toString();
        }

        // Empty text is not written, so an earlier saved host survives a cleared field.
        if(!TextUtils.isEmpty(hostname)) {
            SharedPreferences.Editor ed = ValnorelApp.getInstance().getPrefs().edit();

            ed.putString("login_hostname", hostname);

            ed.apply();
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void hideKeyboardAndClearFocus() {
        if (hostnameInput.isFocused()) {
            hideKeyboard(hostnameInput);
        }
        hostnameInput.clearFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            // The check runs on the normalized text, the same form that next() submits.
            String input = StringUtils.normalize(String.valueOf(s));
            if (!TextUtils.isEmpty(input)) {
                checkHostname(input);
            } else {
                // Nothing typed is no format error: Next then tells that the host is empty.
                stopValidator(validator);
                // Stopping the validator keeps a late result from re-enabling Next for text that
                // is no longer there.
                cancelCheckTask();
                hostnameValid = false;
                formatValid = true;
                setNextButtonColor(themeColors.getColor(R.color.hostname_next_disabled));
            }
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A page restored after the activity was recreated was not made by its adapter.
        if (listener == null && context instanceof HostnameListener) {
            listener = (HostnameListener) context;
        }
    }

    public void setListener(HostnameListener listener) {
        this.listener = listener;
    }

    /**
     * Dialog callback; it only moves focus and does not show the keyboard, unlike
     * focusHostnameAndShowKeyboard.
     */
    @Override
    public void focusHostnameField() {
        hostnameInput.requestFocus();
    }

    @Override
    public void onNextRequested() {
        // Dialog callback that submits the current text without requiring a successful validation.
        next();
    }

    @Override
    public void onValidationResult(boolean success) {
        // May run on the validator's worker thread; setNextButtonColor does the view work on the
        // UI thread.
        if (success) {
            hostnameValid = true;
            setNextButtonColor(themeColors.getColor(R.color.hostname_next_enabled));
        } else {
            hostnameValid = false;
            setNextButtonColor(themeColors.getColor(R.color.hostname_next_disabled));
        }
    }

    @Override
    public void focusHostnameAndShowKeyboard() {
        hostnameInput.requestFocus();
        KeyboardUtils.showSoftKeyboard(getView());
    }

    @Override
    public void onCheckResult(boolean success) {
        this.dnsChecked = success;
    }

    private void next() {
        // Without a listener from the adapter or the activity, submitting does nothing.
        if(listener != null) {
            String host = StringUtils.normalize(hostnameInput.getText().toString());
            listener.onHostnameSubmitted(host);
        }
    }

    private void showUnreachableHostDialog() {
        UnreachableHostDialog dialog = new UnreachableHostDialog(getContext(), this);
        dialog.show(getActivity().getSupportFragmentManager());
    }

    private void showEmptyHostnameDialog() {
        MessageDialogFragment dialog = new MessageDialogFragment(getContext(), this,
                R.string.hostname_empty_dialog_message);
        dialog.show(getActivity().getSupportFragmentManager());
    }

    private void checkHostname(String host) {
        // Both earlier checks are stopped first, even when the new text then fails the format
        // test, so no earlier result can still report.
        stopValidator(validator);
        cancelCheckTask();
        // A bad format ends here: no validator or task starts, and hostnameValid keeps its last
        // value, which Next does not read while formatValid is false.
        formatValid = isSipHostValid(host);
        if (!formatValid) {
            return;
        }
        // The validator starts its connection or resolution in its constructor, so creating it
        // launches the check.
        validator = new HostnameValidator(host, this);

        startHostnameCheck(host);
    }

    private void startHostnameCheck(String host) {
        // Guard: an empty host starts no task.
        if (TextUtils.isEmpty(host)) {
            return;
        }

        checkTask = new HostnameCheckTask(this);
        // The host goes in as params[0], the only element HostnameCheckTask reads.
        checkTask.execute(host);
    }

    private void stopValidator(HostnameValidator validator) {
        if (validator != null) {
            // stop only makes the validator drop its result; a connection or lookup already
            // running continues.
            validator.stop();
        }
    }

    private void cancelCheckTask() {
        if (checkTask != null) {
            // Even if the check keeps running, deliverResult discards its result once the task is
            // cancelled.
            checkTask.cancel(true);
        }
    }

    /**
     * Callable from any thread; when the fragment has no activity, the colour change is dropped.
     */
    private synchronized void setNextButtonColor(int textColor) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> nextButton.setTextColor(textColor));
        }
    }

    private void onHostnameValidated() {
    }

    private void showWrongFormatDialog() {
        MessageDialogFragment dialog = new MessageDialogFragment(getContext(), this, R.string.account_wizard_wrong_hostname_format_dialog_message);
        dialog.show(getActivity().getSupportFragmentManager());
    }

    /**
     * Checks if SIP Hostname is valid using Wrapper
     *
     * @param host - Hostname input entered
     *
     * @return false if exception occurred
     */
    private boolean isSipHostValid(String host) {

        SipWrapper wrapper = VoipContext.getInstance();
        StringBuffer username = new StringBuffer();
        StringBuffer resultHostname = new StringBuffer();

        // Example: host pbx.example.com:5060 becomes "sip: @pbx.example.com:5060"; the wrapper's
        // parse of this URI decides the format, and the parsed user and host buffers are
        // discarded.
        String uri = "sip: @" + host;

        try {
            wrapper.parseUri(uri, username, resultHostname);

            return true;

        } catch (AccountException e) {
            Logger.log(TAG, "checkHostWithWrapper WrapperException");
        }

        return false;
    }

    public interface HostnameListener {
        void onHostnameSubmitted(String hostname);
    }
}
