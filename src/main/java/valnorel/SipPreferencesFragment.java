/*
 * Edits the SIP-specific settings of an account on top of the shared account fragment.
 * bindPreferences looks up each preference and attaches listeners. Then either
 * loadConfigToPreferences fills the fields from AppConfig defaults or populatePreferences fills
 * them from a saved StoredAccount, and buildAccount copies them back into a new StoredAccount.
 * Listeners record edited keys in changedKeys and open warning or consent dialogs for combinations
 * such as SRTP without TLS. A set of cached fields keeps the STUN values, so switching the STUN
 * mode away from custom and back restores what the user typed. Video codecs come back from
 * CodecActivity and are saved once assignAccountIdToCodecs gets an account id.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.valnorel.android.context.database.model.ParcelEntry;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.CodecActivity;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;
import com.valnorel.android.preferences.api.ListPreferenceWrapper;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Settings screen for a SIP account. Preference fields are bound in bindPreferences and then
 * filled either from config defaults (loadConfigToPreferences) or from a stored account
 * (populatePreferences). buildAccount reads them back into an StoredAccount. Most listeners record the
 * preference key in changedKeys so that only edited settings count as changes.
 */
public class SipPreferencesFragment extends AccountPreferenceBaseFragment implements SrtpWarningDialog.SrtpWarningListener {
    private static final String TAG = "SIPPreferencesFragment";

    private EditTextPreference authUserPref;

    private EditTextPreference stunServerPref;

    private EditTextPreference stunPortPref;

    private EditTextPreference stunRefreshPeriodPref;

    private ListPreference useStunPref;

    private EditTextPreference outboundProxyPref;

    private EditTextPreference keepAliveCustomIntervalPref;

    private CheckBoxPreference zrtpEnablePref;

    private CheckBoxPreference srtpEnablePref;

    private CheckBoxPreference useRportForSignallingPref;

    private CheckBoxPreference useRportForMediaPref;

    private CheckBoxPreference rtpProxyPref;

    private CheckBoxPreference pushPerAccountPref;

    private CheckBoxPreference callThroughPref;

    private CheckBoxPreference enablePresencePref;

    private CheckBoxPreference publishPresencePref;

    private CheckBoxPreference enableIpv6Pref;

    private CheckBoxPreference usePreconditionsPref;

    private CheckBoxPreference userRegEventPref;

    private CheckBoxPreference videoFmtpPref;

    private CheckBoxPreference stunAllowOnPrivateAddrPref;

    private CheckBoxPreference stunAllowWithPrivateSrvPref;

    private CheckBoxPreference stunDnsSrvRequestsPref;

    private ListPreference dtmfStylePref;

    private ListPreference rtcpFeedbackPref;

    private ListPreference transportTypePref;

    private ListPreference keepAliveTypePref;

    private ListPreference subscribeMwiPref;

    /**
     * Video codec list last returned by CodecActivity. While it is null, assignAccountIdToCodecs
     * saves nothing and the click handler starts CodecActivity without a list extra.
     */
    private ArrayList<CodecItem> codecList;

    private Preference videoCodecSettingsPref;

    /**
     * Source of defaults and feature switches, read by numeric key. The keys 229, 230, 231, 238,
     * 239 and 240 feed both the STUN default mode and the cache reset.
     */
    private AppConfig configuration = ConfigFactory.getConfiguration();

    /**
     * Account reloaded from AppDatabase in populatePreferences. It stays null until then, and the
     * call-through box is neither filled nor written back while it is null.
     */
    private StoredAccount account;

    /**
     * Last custom STUN server, restored by applyStunMode when the user returns to custom mode. It
     * is set from the account, from config defaults, or from each accepted edit.
     */
    private String cachedStunServer;

    private String cachedStunPort;

    private String cachedStunRefreshPeriod;

    /**
     * Cached STUN flag. Its change listener keeps it in step with the checkbox, and applyStunMode
     * restores it in custom mode.
     */
    private boolean cachedAllowOnPrivateAddr;

    private boolean cachedAllowWithPrivateSrv;

    private boolean cachedStunDnsSrvRequests;

    // Checks in the background whether the entered host is a private address
    class PrivateAddressCheckTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... host) {
            // Runs off the UI thread because the host check goes through the engine. The varargs
            // array is passed on whole, and only its first element is checked.
            return doCheckPrivateAddress(host);
        }

        /**
         * AsyncTask runs onPostExecute on the UI thread, so the checkbox and the toast are set from
         * there.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // A private peer turns per-account push off. A public one turns it on only when push
            // is enabled globally; otherwise the box keeps its state.
            if (result) {
                pushPerAccountPref.setChecked(false);
            } else if (PushPreferences.isPushEnabled()) {
                pushPerAccountPref.setChecked(true);
            }
            showPrivateAddressWarning(result);
        }

        protected Boolean doCheckPrivateAddress(String... host) {
            // Fetches the engine from the session manager on every run and wraps it in a new
            // HostChecker.
            VoipContext service = ValnorelApp.getInstance().getSessionManager().getEngine();
            HostChecker hostChecker = new HostChecker(service);
            return hostChecker.isPrivateAddress(host[0]);
        }

        protected void showPrivateAddressWarning(Boolean privatePeerAddress) {
            // The toast needs both a private address and config switch 2608 set to true. A private
            // address with 2608 false shows nothing.
            final boolean warningEnabled = configuration.getBoolean(2608);
            if (privatePeerAddress && warningEnabled) {
                PhoneUtils.showLongToast(R.string.private_ip_outbound_proxy);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the shared call context as SIP before anything else reads it; getProtocolType
        // returns this value.
        callContext.setProtocol(ProtocolType.PROTO_SIP);
        if (DebugFlags.isDebugEnabled()) {
            Logger.log(TAG, "onCreate");
        }
    }

    @Override
    protected void applyPreferenceChange(SharedPreferences sharedPreferences, String key) {
        super.applyPreferenceChange(sharedPreferences, key);
        // Base handling runs first, then the transport summary text is chosen. UDP gives config
        // string 220, and every other transport gives 221.
        if (key.equals(getString(R.string.pref_key_transport_type))) {
            String transport = sharedPreferences.getString(key, "");
            if (transport.equals(TransportType.E_TRANSPORT_UDP.toString())) {
                transportSummary.setText(configuration.getString(220));
            } else {
                transportSummary.setText(configuration.getString(221));
            }
        }

        if (key.equals(getString(R.string.pref_key_enable_publish_presence))) {
            // A missing key reads as false. The publish state goes to PresenceManager at once, but
            // only when the presence feature is on.
            boolean value = sharedPreferences.getBoolean(key, false);
            if (CallFeatures.isPresenceEnabled()) {
                PresenceManager.getInstance().publishPresence(callContext, value);
            }
        }
    }

    @Override
    public void reportAccountChanges(StoredAccount oldAccount, StoredAccount currentAccount) {
        // Each line passes the old value, the new value and a field label to reportChange.
        // Booleans and the RTCP feedback type become strings first, so a true flag is reported as
        // "true".
        reportChange(oldAccount.getName(), currentAccount.getName(), "name");
        reportChange(oldAccount.getRingtoneUrl(), currentAccount.getRingtoneUrl(), "ringtone_url");
        reportChange(oldAccount.getDtmfStyle(), currentAccount.getDtmfStyle(), "dtmf_style");
        reportChange(String.valueOf(oldAccount.isUsePreconditions()), String.valueOf(currentAccount.isUsePreconditions()), "use_preconditions");
        reportChange(String.valueOf(oldAccount.isUserRegEventEnabled()), String.valueOf(currentAccount.isUserRegEventEnabled()), "enable_user_reg_event");
        reportChange(String.valueOf(oldAccount.isVideoFmtpEnabled()), String.valueOf(currentAccount.isVideoFmtpEnabled()), "enable_video_fmtp");
        reportChange(oldAccount.getRtcpFeedbackType().toString(), currentAccount.getRtcpFeedbackType().toString(), "rtcp_feedback_type");
    }

    @Override
    public void assignAccountIdToCodecs(int accountId) {
        // Does nothing when no codec list has come back from CodecActivity.
        if (codecList != null) {
            AppDatabase accountManager = AppDatabase.getInstance();
            int size = codecList.size();
            for (int i = 0; i < size; i++) {
                // Each item is cast to AccountCodec, so every element of the list has to be one.
                AccountCodec codec = (AccountCodec) codecList.get(i);
                // An accountId of -1 marks a codec not yet tied to an account, and it takes the
                // new id. Codecs already tied to an account keep theirs.
                if (codec.accountId == -1) {
                    codec.accountId = accountId;
                }
                // An id of 0 marks a codec never saved. It gets the next codec id for this account
                // at its order position before it is written.
                if (codec.id == 0) {
                    codec.id = accountManager.nextCodecId(accountId, codec.order);
                }
                // Every codec is saved, new or not, to account_video_codec keyed by
                // account_codec_id.
                accountManager.save(codec, "account_video_codec", "account_codec_id");
            }
        }
    }

    @Override
    public ProtocolType getProtocolType() {
        return callContext.getProtocol();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // video codec settings
            case 6:
                // The list is replaced only on RESULT_OK. A cancelled codec screen leaves
                // codecList and changedItems untouched.
                if (resultCode == Activity.RESULT_OK) {
                    // The extra key has to match the one the click handler in bindPreferences uses
                    // when it launches CodecActivity.
                    ParcelEntry codecEntry = data.getParcelableExtra(
                            "com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList");
                    codecList = codecEntry.getCodecItems();
                    // Records the codec list as changed, because no preference key was edited for
                    // it.
                    changedItems.add("codec_list");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void collectPreferences(PreferenceCollector preferenceCollector) {
        // The three STUN fields are added only in custom mode, and the MWI list only when MWI is
        // enabled. For example, mode NO with MWI off adds just transport, STUN mode and DTMF style
        // on top of what super added.
        super.collectPreferences(preferenceCollector);
        preferenceCollector.add(transportTypePref);
        preferenceCollector.add(useStunPref);
        String value = useStunPref.getValue();
        if ((value != null) && (value.equals(StunMode.USE_CUSTOM.toString()))) {
            preferenceCollector.add(stunServerPref);
            preferenceCollector.add(stunPortPref);
            preferenceCollector.add(stunRefreshPeriodPref);
        }
        preferenceCollector.add(dtmfStylePref);
        if (CallFeatures.isMwiEnabled()) {
            preferenceCollector.add(subscribeMwiPref);
        }
    }

    @Override
    protected StoredAccount buildAccount(StoredAccount account) {
        // Starts from the base class's copy, then overwrites the SIP fields from the current
        // preference values.
        StoredAccount newAccount = super.buildAccount(account);
        // When config switch 106 is true, the auth name is taken from the username field and the
        // separate auth field is ignored. Otherwise a null auth field leaves whatever the base
        // copy holds.
        if (configuration.getBoolean(106)) {
            newAccount.setAuthenticationUsername(usernameField.getText().trim());
        } else {
            String authname = authUserPref.getText();
            if (authname != null) {
                newAccount.setAuthenticationUsername(authname.trim());
            }
        }

        // A text field that was never set may be null, and then the base value is kept. Non-null
        // text is trimmed, so " value " becomes "value".
        String outboundProxy = outboundProxyPref.getText();
        if (outboundProxy != null) {
            newAccount.setOutboundProxy(outboundProxy.trim());
        }
        newAccount.setTransport(transportTypePref.getValue().trim());

        newAccount.setUseStun(useStunPref.getValue().trim());

        String stunServer = stunServerPref.getText();
        if (stunServer != null) {
            newAccount.setStunServer(stunServer.trim());
        }

        String stunPort = stunPortPref.getText();
        if (stunPort != null) {
            newAccount.setStunPort(stunPort.trim());
        }

        String refreshPeriod = stunRefreshPeriodPref.getText();
        if (refreshPeriod != null) {
            newAccount.setStunRefreshPeriod(refreshPeriod.trim());
        }

        newAccount.setDtmfStyle(dtmfStylePref.getValue().trim());
        newAccount.setSubscribeMwi(subscribeMwiPref.getValue());

        newAccount.setRportForSignalling(useRportForSignallingPref.isChecked());
        newAccount.setRportForMedia(useRportForMediaPref.isChecked());

        newAccount.setZrtpEnabled(zrtpEnablePref.isChecked());
        newAccount.setSrtpEnabled(srtpEnablePref.isChecked());

        newAccount.setPresenceEnabled(enablePresencePref.isChecked());
        newAccount.setPublishPresence(publishPresencePref.isChecked());

        newAccount.setIpv6Enabled(enableIpv6Pref.isChecked());

        newAccount.setRtpProxyEnabled(rtpProxyPref.isChecked());

        newAccount.setPushPerAccount(pushPerAccountPref.isChecked());

        newAccount.setKeepAliveType(keepAliveTypePref.getValue().trim());
        // Keep-alive type and interval are copied as they stand in their fields, whatever the
        // transport is.
        newAccount.setKeepAliveInterval(keepAliveCustomIntervalPref.getText().trim());

        newAccount.setUsePreconditions(usePreconditionsPref.isChecked());
        newAccount.setUserRegEvent(userRegEventPref.isChecked());
        newAccount.setVideoFmtp(videoFmtpPref.isChecked());
        // Call-through is stored on the AccountInstance, not on StoredAccount. It is applied only when
        // both the preference and the instance exist, and the instance is then attached to the new
        // account.
        if (callThroughPref != null && this.account != null) {
            this.account.setCallThroughEnabled(callThroughPref.isChecked());
            newAccount.setAccountInstance(this.account);
        }

        // The three STUN flags are copied from their checkboxes whatever the STUN mode is.
        newAccount.setStunAllowOnPrivateAddr(stunAllowOnPrivateAddrPref.isChecked());
        newAccount.setStunAllowWithPrivateSrv(stunAllowWithPrivateSrvPref.isChecked());
        newAccount.setStunDnsSrvRequests(stunDnsSrvRequestsPref.isChecked());

        // After trimming, the list value has to match an RtcpFeedbackType constant name exactly,
        // because Enum.valueOf throws IllegalArgumentException otherwise.
        String rtcp = rtcpFeedbackPref.getValue().trim();
        newAccount.setRtcpFeedbackType(RtcpFeedbackType.valueOf(rtcp));

        return newAccount;
    }

    @Override
    protected void loadConfigToPreferences() {
        // Fills a new account's fields from config in place of populatePreferences. It needs
        // bindPreferences to have set every field first.
        super.loadConfigToPreferences();
        AppConfig config = configuration;

        authUserPref.setText(config.getString(202));
        outboundProxyPref.setText(config.getString(203));
        transportTypePref.setValue(config.getString(226));

        useStunPref.setValue(config.getString(228));
        stunServerPref.setText(config.getString(229));
        stunPortPref.setText(config.getString(230));
        stunRefreshPeriodPref.setText(config.getString(231));
        // Seeds the STUN cache from the same defaults, so a later switch to custom starts from
        // them.
        cacheDefaultStunSettings();

        useRportForSignallingPref.setChecked(config.getBoolean(232));
        useRportForMediaPref.setChecked(config.getBoolean(233));
        dtmfStylePref.setValue(config.getString(234));
        subscribeMwiPref.setValue(config.getString(235));
        // This config set lists fields that take a default. When it holds the outbound proxy key,
        // the proxy text is set again from config key 203.
        Set<String> defaultFields = config.getStringSet(2202);
        if (defaultFields.contains(getString(R.string.pref_key_outbound_proxy))) {
            String host = config.getString(203);
            outboundProxyPref.setText(host);
        }
        zrtpEnablePref.setChecked(config.getBoolean(210));
        srtpEnablePref.setChecked(config.getBoolean(211));
        enablePresencePref.setChecked(config.getBoolean(207));
        publishPresencePref.setChecked(config.getBoolean(241));
        enableIpv6Pref.setChecked(config.getBoolean(227));

        keepAliveTypePref.setValue(config.getString(222));

        rtpProxyPref.setChecked(config.getBoolean(224));
        pushPerAccountPref.setChecked(config.getBoolean(225));
        // The interval default follows the default transport: UDP reads key 237, and any other
        // transport reads 236.
        String transport = config.getString(226);
        if (transport.equals(TransportType.E_TRANSPORT_UDP.toString())) {
            keepAliveCustomIntervalPref.setText(config.getString(237));
        } else {
            keepAliveCustomIntervalPref.setText(config.getString(236));
        }

        usePreconditionsPref.setChecked(config.getBoolean(217));
        userRegEventPref.setChecked(config.getBoolean(218));
        videoFmtpPref.setChecked(config.getBoolean(219));
        rtcpFeedbackPref.setValue(config.getString(242));
    }

    @Override
    protected void populatePreferences(StoredAccount account) {
        super.populatePreferences(account);
        AppDatabase accountManager = AppDatabase.getInstance();
        // Reloads the stored account by id into the field. Only this copy feeds the call-through
        // box; the passed account supplies every other value.
        this.account = accountManager.getAccountById(account.getAccountId());
        authUserPref.setText(account.getAuthenticationUsername());
        outboundProxyPref.setText(account.getOutboundProxy());
        transportTypePref.setValue(account.getTransport());

        useStunPref.setValue(account.getUseStun());
        // Sets which STUN fields are enabled, depending on the stored mode, before any values are
        // filled.
        updateStunFieldsEnabled(account.getUseStun());
        // The order matters. In default and NO modes, loadStunFromAccount overwrites the cache
        // with config defaults, so only a custom-mode account keeps its own STUN values cached.
        cacheStunFromAccount(account);
        loadStunFromAccount(account);

        useRportForSignallingPref.setChecked(account.isRportForSignalling());
        useRportForMediaPref.setChecked(account.isRportForMedia());
        dtmfStylePref.setValue(account.getDtmfStyle());
        subscribeMwiPref.setValue(account.getSubscribeMwi());
        zrtpEnablePref.setChecked(account.isZrtpEnabled());
        srtpEnablePref.setChecked(account.isSrtpEnabled());
        enablePresencePref.setChecked(account.isPresenceEnabled());
        publishPresencePref.setChecked(account.isPublishPresence());
        enableIpv6Pref.setChecked(account.isIpv6Enabled());
        rtpProxyPref.setChecked(account.isRtpProxyEnabled());
        pushPerAccountPref.setChecked(account.isPushPerAccount());
        keepAliveTypePref.setValue(account.getKeepAliveType());
        keepAliveCustomIntervalPref.setText(account.getKeepAliveInterval());
        usePreconditionsPref.setChecked(account.isUsePreconditions());
        userRegEventPref.setChecked(account.isUserRegEventEnabled());
        videoFmtpPref.setChecked(account.isVideoFmtpEnabled());
        // The call-through box is filled only if the layout has it and the account was found.
        // Otherwise it is left as is and, in debug builds, logged.
        if (callThroughPref != null && this.account != null) {
            callThroughPref.setChecked(this.account.isCallThroughEnabled());
        } else if (DebugFlags.isDebugEnabled()) {
            Logger.log(TAG, "Could not init the call through field");
        }
        rtcpFeedbackPref.setValue(account.getRtcpFeedbackType().toString());
    }

    @Override
    protected void bindPreferences() {
        super.bindPreferences();

        // Auth user and outbound proxy use this fragment as their listener, so their edits pass
        // through onPreferenceChange and its private-address check.
        authUserPref = findPreference(getString(R.string.pref_key_authentication_user));
        authUserPref.setOnPreferenceChangeListener(this);

        outboundProxyPref = findPreference(getString(R.string.pref_key_outbound_proxy));
        outboundProxyPref.setSummary(R.string.pref_hint_host);
        outboundProxyPref.setOnPreferenceChangeListener(this);
        outboundProxyPref.setEnabled(true);

        transportTypePref = findPreference(getString(R.string.pref_key_transport_type));
        // Every transport pick is accepted. Picking TLS while rport for signalling is off also
        // opens the TLS warning dialog.
        transportTypePref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            String transportTypeValue = newValue.toString();
            if (transportTypeValue.equals(TransportType.E_TRANSPORT_TLS.toString()) &&
                    !useRportForSignallingPref.isChecked()) {
                showTlsWarningDialog();
            }
            return true;
        });

        // Gold builds swap in a transport list with its own entries and values.
        if (CallFeatures.isGold()) {
            transportTypePref.setEntries(R.array.pref_select_transport_type_gold);
            transportTypePref.setEntryValues(R.array.pref_select_transport_type_values_gold);
        }

        stunServerPref = findPreference(getString(R.string.pref_key_stun_server));
        // Each accepted edit also updates the cache, so the typed value survives a STUN mode
        // switch.
        stunServerPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            cachedStunServer = newValue.toString().trim();
            return true;
        });

        stunPortPref = findPreference(getString(R.string.pref_key_stun_port));
        stunPortPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            cachedStunPort = newValue.toString().trim();
            return true;
        });

        stunRefreshPeriodPref = findPreference(getString(R.string.pref_key_stun_refresh_period));
        stunRefreshPeriodPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Null, empty, non-numeric and out-of-range values are all rejected with the same
            // toast, and returning false keeps the old text. For example, "abc" and "15" fail,
            // while " 60 " is trimmed, accepted and cached as "60".
            if (newValue == null) {
                PhoneUtils.showToast(R.string.stun_refresh_period_value);
                return false;
            }
            String stunRefreshPeriodValue = newValue.toString().trim();
            if (!stunRefreshPeriodValue.isEmpty()) {
                int val;
                try {
                    val = Integer.valueOf(stunRefreshPeriodValue);
                } catch (NumberFormatException e) {
                    PhoneUtils.showToast(R.string.stun_refresh_period_value);
                    return false;
                }
                // Both bounds are inclusive: 20 and 3600 pass, 19 and 3601 fail.
                if (val < 20 || val > 3600) {
                    PhoneUtils.showToast(R.string.stun_refresh_period_value);
                    return false;
                }
            } else {
                PhoneUtils.showToast(R.string.stun_refresh_period_value);
                return false;
            }
            changedKeys.add(preference.getKey());
            cachedStunRefreshPeriod = newValue.toString().trim();
            return true;
        });

        useStunPref = findPreference(getString(R.string.pref_key_use_stun));
        // Updates which STUN fields are enabled, then refills them for the chosen mode from the
        // cache, from config, or with blanks.
        useStunPref.setOnPreferenceChangeListener((preference, newValue) -> {
            String stunMode = newValue.toString();
            updateStunFieldsEnabled(stunMode);
            changedKeys.add(preference.getKey());
            applyStunMode(stunMode);
            return true;
        });

        useRportForSignallingPref = findPreference(getString(R.string.pref_key_use_rport_for_signalling));
        useRportForSignallingPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            return true;
        });

        useRportForMediaPref = findPreference(getString(R.string.pref_key_use_rport_for_media));
        useRportForMediaPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            return true;
        });

        // DTMF style gets no listener, so its edits never reach changedKeys.
        dtmfStylePref = findPreference(getString(R.string.pref_key_dtmf_style));
        // The MWI list records edits here; onDisplayPreferenceDialog decides whether its dialog
        // opens at all.
        subscribeMwiPref = findPreference(getString(R.string.pref_key_subscribe_mwi));
        subscribeMwiPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            return true;
        });

        zrtpEnablePref = findPreference(getString(R.string.pref_key_zrtp_enable));
        // When ZRTP is not enabled as a feature, returning false rejects the change and the box
        // keeps its state.
        zrtpEnablePref.setOnPreferenceChangeListener((preference, newValue) -> {
            if (CallFeatures.isZrtpEnabled()) {
                changedKeys.add(preference.getKey());
                return true;
            }
            return false;
        });

        videoCodecSettingsPref = findPreference(getString(R.string.pref_key_video_codec_settings));
        // Opens CodecActivity with request code 6 for this account's video codecs, passing the
        // current list when there is one. The result arrives in onActivityResult.
        videoCodecSettingsPref.setOnPreferenceClickListener((preference) -> {
            Intent intent = new Intent(getActivity(), CodecActivity.class);
            intent.putExtra("account_id", callContext.getAccountId());
            intent.putExtra("codec_type", "video_codec");

            if (codecList != null) {
                ParcelEntry codecEntry = new ParcelEntry(codecList);
                intent.putExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList", codecEntry);
            }

            startActivityForResult(intent, 6);
            return true;
        });

        // Without the video feature, the codec settings entry is disabled and cannot be tapped.
        if (!CallFeatures.isVideoEnabled()) {
            videoCodecSettingsPref.setEnabled(false);
        }

        srtpEnablePref = findPreference(getString(R.string.pref_key_srtp_enable));
        // Checking SRTP while the current transport value is not TLS shows a warning. The change
        // is accepted either way, and a cancel in that dialog unchecks SRTP through
        // onSrtpDialogCancelled.
        srtpEnablePref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            Boolean checked = (Boolean) newValue;
            if (checked && !transportTypePref.getValue()
                    .equals(TransportType.E_TRANSPORT_TLS.toString())) {
                showSrtpWarningDialog();
            }
            return true;
        });

        // The SRTP box can be used only when the SRTP feature is on.
        srtpEnablePref.setEnabled(CallFeatures.isSrtpEnabled());
        enablePresencePref = findPreference(getString(R.string.pref_key_enable_presence));
        enablePresencePref.setOnPreferenceChangeListener((preference, newValue) -> {

            // A value that is not a Boolean counts as unchecked.
            boolean isChecked = newValue instanceof Boolean && (Boolean) newValue;

            // Turning presence on is always refused here. The consent dialog then sets the box
            // through setPresenceChecked: OK checks it, and No leaves it unchecked.
            if (isChecked) {
                PresenceUserConsentDialogController controller = new PresenceUserConsentDialogController(getString(R.string.no),
                        getString(R.string.button_ok), this::setPresenceChecked);
                controller.show(AccountsHelper.getInstance(getActivity())
                                           .getSupportFragmentManager());
                return false;
            }

            // Turning presence off is accepted and recorded only when the presence feature is on.
            if (CallFeatures.isPresenceEnabled()) {
                changedKeys.add(preference.getKey());
                return true;
            }
            return false;
        });

        publishPresencePref = findPreference(getString(R.string.pref_key_enable_publish_presence));
        publishPresencePref.setOnPreferenceChangeListener((preference, newValue) -> {
            if (CallFeatures.isPresenceEnabled()) {
                changedKeys.add(preference.getKey());
                return true;
            }
            return false;
        });

        keepAliveTypePref = findPreference(getString(R.string.pref_key_keep_alive_type));
        keepAliveTypePref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            return true;
        });

        keepAliveCustomIntervalPref = findPreference(getString(R.string.pref_key_keep_alive_custom_interval));
        keepAliveCustomIntervalPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            return true;
        });

        enableIpv6Pref = findPreference(getString(R.string.pref_key_enable_ipv6));
        enableIpv6Pref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            return true;
        });

        rtpProxyPref = findPreference(getString(R.string.pref_key_enable_rtp_proxy));
        rtpProxyPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            return true;
        });

        pushPerAccountPref = findPreference(getString(R.string.pref_key_enable_push_per_account));
        // A named listener class is used so that unchecking push can also uncheck RTP proxy.
        pushPerAccountPref.setOnPreferenceChangeListener(new PushPerAccountChangeListener());

        // These four preferences get no change listener here. callThroughPref may be null when the
        // layout lacks it, which both buildAccount and populatePreferences check.
        usePreconditionsPref = findPreference(getString(R.string.pref_key_use_preconditions));
        userRegEventPref = findPreference(getString(R.string.pref_key_enable_user_reg_event));
        videoFmtpPref = findPreference(getString(R.string.pref_key_enable_video_fmtp));
        callThroughPref = findPreference(getString(R.string.pref_key_enable_callthrough));

        stunAllowOnPrivateAddrPref = findPreference(getString(R.string
                .pref_key_set_user_stun_flags_allow_on_private_addr));
        // Stores the new flag in the cache; the cast relies on the checkbox passing a Boolean.
        stunAllowOnPrivateAddrPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            cachedAllowOnPrivateAddr = (boolean) newValue;
            return true;
        });

        stunAllowWithPrivateSrvPref = findPreference(getString(R.string
                .pref_key_set_user_stun_flags_allow_with_private_srv));
        stunAllowWithPrivateSrvPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            cachedAllowWithPrivateSrv = (boolean) newValue;
            return true;
        });

        stunDnsSrvRequestsPref = findPreference(getString(R.string
                .pref_key_set_stun_dns_srv_requests));
        stunDnsSrvRequestsPref.setOnPreferenceChangeListener((preference, newValue) -> {
            changedKeys.add(preference.getKey());
            cachedStunDnsSrvRequests = (boolean) newValue;
            return true;
        });

        // RTCP feedback gets no listener. Its value is read only when the account is filled and
        // built.
        rtcpFeedbackPref = findPreference(getString(R.string.pref_key_rtcp_feedback));
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_label_sip_account;
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.sip_preferences;
    }

    class PushPerAccountChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            changedKeys.add(preference.getKey());
            // Unchecking push forces RTP proxy off as well, while checking push leaves RTP proxy
            // untouched.
            boolean value = (boolean) newValue;
            if (!value) {
                rtpProxyPref.setChecked(value);
            }
            return true;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The private-address check runs only for outbound proxy and host edits with non-empty
        // text. The base handling runs in every case, and its answer decides whether the change is
        // accepted.
        if (preference.getKey().equals(getString(R.string.pref_key_outbound_proxy))
                || preference.getKey().equals(getString(R.string.pref_key_host))) {
            String host = (String) newValue;
            if (!TextUtils.isEmpty(host)) {
                PrivateAddressCheckTask task = new PrivateAddressCheckTask();
                // The task's result arrives later on the UI thread, after this method has already
                // returned.
                task.execute(host);
            }
        }
        return super.onPreferenceChange(preference, newValue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DebugFlags.isDebugEnabled()) {
            Logger.log(TAG, "onDestroy");
        }
    }

    @Override
    public void onResume() {
        // When the screen comes back, rebinding the wrapper views refreshes the presence, publish
        // and ZRTP rows. The MWI row is rebound only if it was found.
        super.onResume();
        if (DebugFlags.isDebugEnabled()) {
            Logger.log(TAG, "onResume");
        }
        ((CheckBoxPreferenceWrapper) enablePresencePref).rebindView();
        ((CheckBoxPreferenceWrapper) publishPresencePref).rebindView();
        ((CheckBoxPreferenceWrapper) zrtpEnablePref).rebindView();
        if (subscribeMwiPref != null) {
            ((ListPreferenceWrapper) subscribeMwiPref).rebindView();
        }
    }

    @Override
    public void onTlsConfirmed(Dialog dialog) {
        // ListPreference.setValue does not go through the transport listener, so the rport check
        // is repeated here before the TLS warning is shown.
        transportTypePref.setValue(TransportType.E_TRANSPORT_TLS.toString());
        dialog.dismiss();
        if (!useRportForSignallingPref.isChecked()) {
            showTlsWarningDialog();
        }
    }

    @Override
    public void onSrtpDialogCancelled(Dialog dialog) {
        // Cancelling the SRTP warning undoes the check that opened it.
        srtpEnablePref.setChecked(false);
        dialog.dismiss();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The MWI list dialog opens only when MWI is enabled, and otherwise a tap does nothing.
        // Every other preference gets the default dialog.
        if (preference instanceof ListPreferenceWrapper &&
                preference.getKey().equals(getString(R.string.pref_key_subscribe_mwi))) {
            if (CallFeatures.isMwiEnabled()) {
                super.onDisplayPreferenceDialog(preference);
            }
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Callback for the presence consent dialog: true from the positive button checks presence, and
     * false unchecks it.
     */
    private void setPresenceChecked(boolean isPositiveButtonClicked) {
        enablePresencePref.setChecked(isPositiveButtonClicked);
    }

    private void showTlsWarningDialog() {
        // A positive answer turns rport for signalling on and a negative one turns it off; both
        // close the dialog.
        new TwoChoiceDialog(getContext()) {
            @Override
            public void onPositiveButtonClick(View view, Dialog dialog) {
                super.onPositiveButtonClick(view, dialog);
                useRportForSignallingPref.setChecked(true);
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick(View view, Dialog dialog) {
                super.onNegativeButtonClick(view, dialog);
                useRportForSignallingPref.setChecked(false);
                dialog.dismiss();
            }
        }.show(getActivity().getSupportFragmentManager());
    }

    private void showSrtpWarningDialog() {
        // This fragment is passed as the listener, so onTlsConfirmed and onSrtpDialogCancelled
        // receive the dialog's answers.
        new SrtpWarningDialog(getActivity(), this)
                .show(AccountsHelper.getInstance(getActivity()).getSupportFragmentManager());
    }

    private void applyStunMode(String stunMode) {
        // Custom restores the cache, default reloads config keys 229 to 231 and 238 to 240, and NO
        // blanks the texts and clears the flags. Any other mode string changes nothing.
        if (stunMode.equals(StunMode.USE_CUSTOM.toString())) {
            stunServerPref.setText(cachedStunServer);
            stunPortPref.setText(cachedStunPort);
            stunRefreshPeriodPref.setText(cachedStunRefreshPeriod);
            stunAllowOnPrivateAddrPref.setChecked(cachedAllowOnPrivateAddr);
            stunAllowWithPrivateSrvPref.setChecked(cachedAllowWithPrivateSrv);
            stunDnsSrvRequestsPref.setChecked(cachedStunDnsSrvRequests);
        } else if (stunMode.equals(StunMode.USE_DEFAULT.toString())) {
            stunServerPref.setText(configuration.getString(229));
            stunPortPref.setText(configuration.getString(230));
            stunRefreshPeriodPref.setText(configuration.getString(231));
            stunAllowWithPrivateSrvPref.setChecked(configuration.getBoolean(239));
            stunAllowOnPrivateAddrPref.setChecked(configuration.getBoolean(238));
            stunDnsSrvRequestsPref.setChecked(configuration.getBoolean(240));
        } else if (stunMode.equals(StunMode.NO.toString())) {
            stunServerPref.setText("");
            stunPortPref.setText("");
            stunRefreshPeriodPref.setText("");
            stunAllowWithPrivateSrvPref.setChecked(false);
            stunAllowOnPrivateAddrPref.setChecked(false);
            stunDnsSrvRequestsPref.setChecked(false);
        }
    }

    private void updateStunFieldsEnabled(String stunMode) {
        // A null mode leaves the enabled states as they are.
        if (stunMode == null) {
            return;
        }
        // Custom enables all six STUN fields. Every other mode disables them, even though default
        // mode still shows values.
        if (stunMode.equals(StunMode.USE_CUSTOM.toString())) {
            stunServerPref.setEnabled(true);
            stunPortPref.setEnabled(true);
            stunRefreshPeriodPref.setEnabled(true);
            stunAllowOnPrivateAddrPref.setEnabled(true);
            stunAllowWithPrivateSrvPref.setEnabled(true);
            stunDnsSrvRequestsPref.setEnabled(true);
            return;
        }
        stunServerPref.setEnabled(false);
        stunPortPref.setEnabled(false);
        stunRefreshPeriodPref.setEnabled(false);
        stunAllowOnPrivateAddrPref.setEnabled(false);
        stunAllowWithPrivateSrvPref.setEnabled(false);
        stunDnsSrvRequestsPref.setEnabled(false);
    }

    private void loadStunFromAccount(StoredAccount account) {
        // Unlike applyStunMode, the default and NO branches here leave the three flag checkboxes
        // alone. They also reset the cache to config defaults, replacing the values cached from
        // the account.
        String stun = account.getUseStun();
        if (stun.equals(StunMode.USE_CUSTOM.toString())) {
            stunServerPref.setText(account.getStunServer());
            stunPortPref.setText(account.getStunPort());
            stunRefreshPeriodPref.setText(account.getStunRefreshPeriod());
            stunAllowOnPrivateAddrPref.setChecked(account.isStunAllowOnPrivateAddr());
            stunAllowWithPrivateSrvPref.setChecked(account.isStunAllowWithPrivateSrv());
            stunDnsSrvRequestsPref.setChecked(account.isStunDnsSrvRequests());
        } else if (stun.equals(StunMode.USE_DEFAULT.toString())) {
            stunServerPref.setText(configuration.getString(229));
            stunPortPref.setText(configuration.getString(230));
            stunRefreshPeriodPref.setText(configuration.getString(231));
            cacheDefaultStunSettings();
        } else if (stun.equals(StunMode.NO.toString())) {
            cacheDefaultStunSettings();
            stunServerPref.setText("");
            stunPortPref.setText("");
            stunRefreshPeriodPref.setText("");
        }
    }

    private void cacheStunFromAccount(StoredAccount account) {
        // Copies the stored STUN values into the cache without touching the visible fields.
        cachedStunServer = account.getStunServer();
        cachedStunPort = account.getStunPort();
        cachedStunRefreshPeriod = account.getStunRefreshPeriod();
        cachedAllowOnPrivateAddr = account.isStunAllowOnPrivateAddr();
        cachedAllowWithPrivateSrv = account.isStunAllowWithPrivateSrv();
        cachedStunDnsSrvRequests = account.isStunDnsSrvRequests();
    }

    private void cacheDefaultStunSettings() {
        // Resets the cache to the config defaults, the same keys that default mode shows.
        cachedStunServer = configuration.getString(229);
        cachedStunPort = configuration.getString(230);
        cachedStunRefreshPeriod = configuration.getString(231);
        cachedAllowOnPrivateAddr = configuration.getBoolean(238);
        cachedAllowWithPrivateSrv = configuration.getBoolean(239);
        cachedStunDnsSrvRequests = configuration.getBoolean(240);
    }
}
