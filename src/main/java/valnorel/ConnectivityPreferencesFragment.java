/*
 * Connectivity settings screen that links port, push, background and QoS preferences and applies
 * the changes when the user leaves. onCreate wires the preferences and snapshots the initial
 * proxy, push-enabled and push-transport values. onPreferenceValueChanged marks the screen dirty
 * and reacts at once to a few keys. applyChanges runs on the home button or a save request and
 * compares current values with the snapshot to choose a task. The task receives this fragment as
 * its listener, and finished() closes the activity. A product-update receiver lives from onCreate
 * to onDestroy.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.valnorel.android.billing.v3.product.ProductUpdatedReceiver;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;
import com.valnorel.android.preferences.api.DigitsEditTextPreference;
import com.valnorel.android.preferences.api.ListPreferenceWrapper;
import com.zoiperpremium.android.app.R;

public class ConnectivityPreferencesFragment extends BasePreferenceFragment implements ProductUpdatedReceiver.ProductUpdatedListener, ApplySettingsTask.ApplyListener {

    /**
     * Supplies defaults by entry number: 1105 for background mode, 1104 and 1106 for keep-wifi and
     * run-in-background, and 1108, 1110, 1112 and 1114 for the SIP, IAX, RTP and TLS ports.
     */
    private AppConfig configuration = ConfigFactory.getConfig();

    private EditTextPreference sipPortPref;
    private EditTextPreference iaxPortPref;
    private EditTextPreference rtpPortPref;
    private EditTextPreference tlsPortPref;
    private ListPreference proxyProtocolsPref;
    private ListPreference signalingQosPref;
    private ListPreference mediaQosPref;
    private ListPreference pushTransportPref;

    private CheckBoxPreference enablePushPref;
    private CheckBoxPreference runInBackgroundPref;
    private ListPreferenceWrapper backgroundModePref;

    private BroadcastReceiver productUpdateReceiver;

    /**
     * These three hold the snapshot taken at the end of onCreate. hasConnectivityChanges compares
     * the current values against them.
     */
    private boolean initialProxyEnabled;
    private boolean initialPushEnabled;
    private String initialPushTransport;

    /**
     * Set once applyChanges starts a task and never cleared in this class. Later calls then return
     * at once, so at most one task starts per fragment instance.
     */
    private boolean applyInProgress;
    /**
     * Any preference change sets this. While it is false, leaving starts no task and goes straight
     * to the base save handling.
     */
    private boolean preferencesChanged = false;

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy. onProductUpdated redraws the push
        // checkbox.
        productUpdateReceiver = ProductUpdatedReceiver.registerReceiver(getActivity(),
                this);

        CheckBoxPreference sipRandomPort = findPreference(getString(R.string.pref_key_random_port_sip));
        // Each random-port checkbox enables its port field only while unchecked, and returning
        // true lets the new value be stored. The port fields are assigned further down, but these
        // lambdas run only on a later user change, by which time the fields are set.
        sipRandomPort.setOnPreferenceChangeListener(( preference,  newValue) -> {
			sipPortPref.setEnabled(!(boolean) newValue);
			return true;
		});

        CheckBoxPreference iaxRandomPort = findPreference(getString(R.string.pref_key_random_port_iax));
        iaxRandomPort.setOnPreferenceChangeListener(( preference,  newValue) -> {
			iaxPortPref.setEnabled(!(boolean) newValue);
			return true;
		});

        CheckBoxPreference rtpRandomPort = findPreference(getString(R.string.pref_key_random_port_rtp));
        rtpRandomPort.setOnPreferenceChangeListener(( preference,  newValue) -> {
			rtpPortPref.setEnabled(!(boolean) newValue);
			return true;
		});

        CheckBoxPreference tlsRandomPort = findPreference(getString(R.string.pref_key_random_port_tls));
        tlsRandomPort.setOnPreferenceChangeListener(( preference,  newValue) -> {
			tlsPortPref.setEnabled(!(boolean) newValue);
			return true;
		});

        runInBackgroundPref = findPreference(getString(R.string.pref_key_run_in_background));

        sipPortPref = findPreference(getString(R.string.pref_key_sip_port));
        // These listeners accept any text. Range checking happens after the value is stored, in
        // validatePortPreference.
        sipPortPref.setOnPreferenceChangeListener((p, newValue) -> true);

        iaxPortPref = findPreference(getString(R.string.pref_key_iax_port));
        iaxPortPref.setOnPreferenceChangeListener((p, newValue) -> true);

        rtpPortPref = findPreference(getString(R.string.pref_key_rtp_port));
        rtpPortPref.setOnPreferenceChangeListener((p, newValue) -> true);

        tlsPortPref = findPreference(getString(R.string.pref_key_tls_port));
        tlsPortPref.setOnPreferenceChangeListener((p, newValue) -> true);

        // Sets the starting enabled state from the stored random-port flags, because the listeners
        // above fire only on a change.
        sipPortPref.setEnabled(!sipRandomPort.isChecked());
        iaxPortPref.setEnabled(!iaxRandomPort.isChecked());
        rtpPortPref.setEnabled(!rtpRandomPort.isChecked());
        tlsPortPref.setEnabled(!tlsRandomPort.isChecked());

        backgroundModePref = findPreference(getString(R.string.pref_key_background_mode));
        enablePushPref = findPreference(getString(R.string.preference_key_enable_push));
        proxyProtocolsPref = findPreference(getString(R.string.pref_key_proxy_protocols));
        pushTransportPref = findPreference(getString(R.string.pref_key_push_transport));

        signalingQosPref = findPreference(getString(R.string.pref_key_signaling_qos_dscp));
        mediaQosPref = findPreference(getString(R.string.pref_key_media_qos_dscp));

        // Without push support, transport and proxy are disabled and push is unchecked, but the
        // push box stays enabled. Without Google Play the box is also disabled.
        if (!CallFeatures.isPushSupported()) {
            pushTransportPref.setEnabled(false);
            proxyProtocolsPref.setEnabled(false);
            enablePushPref.setChecked(false);
        }

        if (!PushUtils.isGooglePlayAvailable(getActivity())) {
            pushTransportPref.setEnabled(false);
            proxyProtocolsPref.setEnabled(false);
            enablePushPref.setChecked(false);
            enablePushPref.setEnabled(false);
        }

        enablePushPref.setOnPreferenceClickListener((p) -> !CallFeatures.isPushSupported());

        enablePushPref.setOnPreferenceChangeListener(( p,  newValue) -> {

			// Turning push on, where supported, unchecks run-in-background. Any push change resets
			// background mode to config 1105 and enables it only with push off and
			// run-in-background on. For example, switching push off while run-in-background is
			// checked enables the mode; switching push on always disables it.
			boolean isPushEnabled = (boolean) newValue;

			if (isPushEnabled && CallFeatures.isPushSupported()) {
				runInBackgroundPref.setChecked(false);
			}

			backgroundModePref.setValue(configuration.getString(1105));
			backgroundModePref.setEnabled(!isPushEnabled && runInBackgroundPref.isChecked());

			return true;
		});

        initialPushEnabled = enablePushPref.isChecked();

        // Applies the same enable rule once, for the stored state.
        if (runInBackgroundPref.isChecked()) {
            backgroundModePref.setEnabled(!initialPushEnabled);
        } else {
            backgroundModePref.setEnabled(false);
        }

        // The proxy list stores text. Boolean.valueOf counts only "true", in any letter case, as
        // true; any other value, including null, is false.
        initialProxyEnabled = Boolean.valueOf(proxyProtocolsPref.getValue());
        // hasConnectivityChanges calls equals on this value, so a null here would throw there.
        initialPushTransport = pushTransportPref.getValue();

        // Can show warning dialogs as soon as the screen is created.
        checkPushAvailability();
    }

    @Override
    public void onDisplayPreferenceDialog( Preference preference) {
        if (preference instanceof ListPreferenceWrapper) {
            String prefKey = preference.getKey();
            // The two QoS lists open their dialog only when QoS is supported. Otherwise a tap does
            // nothing.
            if (prefKey.equals(getString(R.string.pref_key_signaling_qos_dscp))
                    || prefKey.equals(getString(R.string.pref_key_media_qos_dscp))) {
                // Check for QoS DSCP support
                if (CallFeatures.isQosSupported()) {
                    super.onDisplayPreferenceDialog(preference);
                }
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        } else if (preference instanceof DigitsEditTextPreference) {
            // Digit-only fields use PhoneInputPreferenceDialog instead of the library dialog. It
            // targets this fragment and is tagged with the preference key.
            final PhoneInputPreferenceDialog dialogFragment =
                    PhoneInputPreferenceDialog.newInstance(preference.getKey(), false);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-initialises optional features and re-checks the push subscription on every resume.
        ValnorelApp.getInstance().initOptionalFeatures();

        (new PushMonthlyProduct()).checkSubscriptionStatus();

        // Only the signaling list is null-checked. Both QoS lists are redrawn when it is present.
        if (signalingQosPref != null) {
            ((ListPreferenceWrapper) signalingQosPref).rebindView();
            ((ListPreferenceWrapper) mediaQosPref).rebindView();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // Home applies pending changes instead of the default up handling. Returning true consumes
        // the event.
        if (item.getItemId() == android.R.id.home) {
            applyChanges();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveRequested() {
        applyChanges();
    }

    @Override
    protected void onPreferenceValueChanged( SharedPreferences sharedPreferences, String key) {
        // Every key marks the screen dirty, including keys with no handling below.
        preferencesChanged = true;
        String keepWifiKey = getText(R.string.pref_key_keep_alive_wifi).toString();
        String runInBackgroundKey = getText(R.string.pref_key_run_in_background).toString();
        String sipPortKey = getText(R.string.pref_key_sip_port).toString();
        String iaxPortKey = getText(R.string.pref_key_iax_port).toString();
        String rtpPortKey = getText(R.string.pref_key_rtp_port).toString();
        String tlsPortKey = getText(R.string.pref_key_tls_port).toString();

        if (key.equals(keepWifiKey)) {
            boolean isKeepWifiEnabled;
            isKeepWifiEnabled = sharedPreferences.getBoolean(keepWifiKey, configuration.getBoolean(1104));
            // Switches the network connection service immediately, not at apply time.
            ValnorelApp.getInstance().networkConnection.setServiceEnabled(isKeepWifiEnabled);
        }
        if (key.equals(runInBackgroundKey)) {
            boolean isRunBackgroundEnabled;
            isRunBackgroundEnabled = sharedPreferences.getBoolean(runInBackgroundKey, configuration.getBoolean(1106));
            // Same rule as the push listener: the mode is enabled only with run-in-background on
            // and push off.
            if (isRunBackgroundEnabled) {
                backgroundModePref.setEnabled(!enablePushPref.isChecked());
            } else {
                backgroundModePref.setEnabled(false);
            }
        }
        // Each port key is checked against its own config default.
        if (key.equals(sipPortKey)) {
            validatePortPreference(key, configuration.getInteger(1108).intValue(), sharedPreferences);
        }

        if (key.equals(iaxPortKey)) {
            validatePortPreference(key, configuration.getInteger(1110).intValue(), sharedPreferences);
        }

        if (key.equals(rtpPortKey)) {
            validatePortPreference(key, configuration.getInteger(1112).intValue(), sharedPreferences);
        }

        if (key.equals(tlsPortKey)) {
            validatePortPreference(key, configuration.getInteger(1114).intValue(), sharedPreferences);
        }
    }

    private void showPushDisabledWarning() {
        // Shown only when PushUtils reports polling fallback. Enable checks push and unchecks
        // run-in-background; Cancel just closes the dialog.
        if (!PushUtils.isPollingFallback(getActivity())) { return; }
        ConfirmationDialog dialog = new ConfirmationDialog() {
            @Override
            public void onPositiveButtonClick( View anchorView,  Dialog dialog) {
                super.onPositiveButtonClick(anchorView, dialog);
                enablePushPref.setChecked(true);
                runInBackgroundPref.setChecked(false);
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick( View anchorView,  Dialog dialog) {
                super.onNegativeButtonClick(anchorView, dialog);
                dialog.dismiss();
            }
        };

        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setTitle(getString(R.string.warning_dialog_title));
        dialogConfig.setMessage(getString(R.string.push_disabled_warning_message));
        dialogConfig.setNegativeButtonText(getString(R.string.button_cancel));
        dialogConfig.setPositiveButtonText(getString(R.string.button_enable));

        dialog.setConfig(dialogConfig);
        dialog.show(AccountsHelper.toFragmentActivity(getActivity()).getSupportFragmentManager());
    }

    private void showSubscriptionExpiredWarning() {
        // Shown only when push is unavailable. Subscribe closes the dialog and opens the upgrade
        // flow.
        if (!PushUtils.isPushUnavailable(getActivity())) { return; }
        ConfirmationDialog dialog = new ConfirmationDialog() {
            @Override
            public void onPositiveButtonClick( View anchorView,  Dialog dialog) {
                super.onPositiveButtonClick(anchorView, dialog);
                dialog.dismiss();
                KeyboardUtils.launchUpgrade(ConnectivityPreferencesFragment.this.getActivity());
            }

            @Override
            public void onNegativeButtonClick( View anchorView,  Dialog dialog) {
                super.onNegativeButtonClick(anchorView, dialog);
                dialog.dismiss();
            }
        };

        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setTitle(getString(R.string.warning_dialog_title));
        dialogConfig.setMessage(getString(R.string.push_subscription_expired_warning_message));
        dialogConfig.setNegativeButtonText(getString(R.string.button_cancel));
        dialogConfig.setPositiveButtonText(getString(R.string.button_subscribe));

        dialog.setConfig(dialogConfig);
        dialog.show(AccountsHelper.toFragmentActivity(getActivity()).getSupportFragmentManager());
    }

    @Override
    public void onProductUpdated() {
        CheckBoxPreferenceWrapper enablePush = findPreference(
                getString(R.string.preference_key_enable_push));
        // The push preference may be missing from the hierarchy, so a null result is skipped.
        if (enablePush != null) {
            enablePush.rebindView();
        }
    }

    @Override
    public void finished() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        ProductUpdatedReceiver.unregisterReceiver(productUpdateReceiver);
    }

    /**
     * Checks only while the field is enabled, that is, while random port is off. Empty or over
     * five characters resets the field; so does "123456". "0" and "70000" pass the length check
     * but fail the range check. Characters other than digits are stripped, so "80a" becomes 80;
     * with no digit left, as in "-", the value counts as 0 and the field is reset.
     */
    private void validatePortPreference(String key,
                                        int defaultValue,
                                        SharedPreferences sharedPreferences) {
        String port = sharedPreferences.getString(key, "");
        EditTextPreference pref = findPreference(key);

        if (pref.isEnabled()) {
            if (port.length() > 5 || port.length() == 0) {
                PhoneUtils.showToast(R.string.toast_port_number_length);
                pref.setText(String.valueOf(defaultValue));
                return;
            }
            String digits = port.trim().replaceAll("[^0-9]", "");
            int portInt = digits.isEmpty() ? 0 : Integer.valueOf(digits);
            if (portInt < 1) {
                PhoneUtils.showToast(R.string.toast_min_port_number);
                pref.setText(String.valueOf(defaultValue));
            }

            // The two range checks cannot both hold. For example, "65535" passes untouched, while
            // "65536" shows the maximum toast and is reset to the default.
            if (portInt > 65535) {
                PhoneUtils.showToast(R.string.toast_max_port_number);
                pref.setText(String.valueOf(defaultValue));
            }
        }
    }

    private void applyChanges() {
        // With nothing changed, only the base save handling runs and no task starts.
        if (!preferencesChanged) {
            super.onSaveRequested();
            return;
        }

        if (applyInProgress) {
            return;
        }

        applyInProgress = true;
        PreferenceTracker.setNavigationChanged(true);

        // A change to proxy, push-enabled or push-transport picks a push-aware task. Any other
        // change uses ApplySettingsTask.
        if (hasConnectivityChanges()) {
            boolean isPushEnabled = enablePushPref.isChecked();

            // When push ends up off, the session manager disables it before the task starts.
            if (!isPushEnabled) {
                ValnorelApp.getInstance().getSessionManager().disablePush();
            }

            // A changed transport uses SaveAndReregisterTask, while an unchanged one uses
            // QueuedPushTask. Both receive the current proxy flag and push state.
            if (!initialPushTransport.equals(pushTransportPref.getValue())) {
                new SaveAndReregisterTask(getActivity(),
                        this,
                        Boolean.valueOf(proxyProtocolsPref.getValue()),
                        isPushEnabled).execute();
            } else {
                new QueuedPushTask(getActivity(),
                        this,
                        Boolean.valueOf(proxyProtocolsPref.getValue()),
                        isPushEnabled).execute();
            }
        } else {
            new ApplySettingsTask(getActivity(), this).execute();
        }
    }

    private boolean hasConnectivityChanges() {
        // True when any snapshot value differs. For example, turning push on and then off again
        // before leaving counts as no connectivity change.
        return (initialProxyEnabled != Boolean.valueOf(proxyProtocolsPref.getValue())
                || initialPushEnabled != enablePushPref.isChecked()
                || !initialPushTransport.equals(pushTransportPref.getValue()));
    }

    private void checkPushAvailability() {
        // Shows nothing when push is unsupported. With Google Play available, the polling and
        // subscription warnings each decide for themselves whether to appear. Without it, the Play
        // Services message is shown.
        if (!CallFeatures.isPushSupported()) { return; }

        if (PushUtils.isGooglePlayAvailable(getActivity())) {
            showPushDisabledWarning();
            showSubscriptionExpiredWarning();
        } else {
            showPlayServicesWarning();
        }
    }

    private void showPlayServicesWarning() {
        // Only a message is set; no title or button text is configured here.
        ConfirmationDialog dialog = new ConfirmationDialog();
        DialogConfig dialogConfig = new DialogConfig();

        dialogConfig.setMessage(getString(R.string.dialog_text_play_services_missing_or_incorrect_version));
        dialog.setConfig(dialogConfig);
        dialog.show(AccountsHelper.toFragmentActivity(getActivity()).getSupportFragmentManager());
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.connectivity_preference;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_connectivity;
    }
}
