/*
 * Subclasses supply the protocol and compare the fields of their own. The base binds name, host,
 * username and password, plus two launchers for codecs and number rewriting whose results come
 * back in onActivityResult. Changes are tracked in two places: changedKeys from preference
 * callbacks, and changedItems from reportChange and activity results. onSaveRequested checks the
 * required fields and skips saving an unchanged existing account. Otherwise it saves the account
 * first, because the codec rows and number prefixes need its id, and then those, the subclass's
 * lists, and a new registration.
 */
package valnorel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.valnorel.android.context.database.model.NumberRewritingParcel;
import com.valnorel.android.context.database.model.ParcelEntry;
import com.valnorel.android.preferences.CodecActivity;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.preferences.api.PreferenceSummary;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the account screens. Loads the account named by the "account_id" extra (a new account
 * for -1, filled from the config), keeps track of what the user changed, and on leaving saves the
 * account with its codecs and number rewriting, then registers it again.
 */
public abstract class AccountPreferenceBaseFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    /**
     * The request codes tell apart the two screens' results in onActivityResult.
     */
    private static final int REQUEST_AUDIO_CODECS = 5;
    private static final int REQUEST_NUMBER_REWRITING = 7;

    /**
     * The account the screen edits: its protocol and id (-1 until it is first saved).
     */
    public static class CallContext {
        private ProtocolType protocol;
        /**
         * Stays -1 for an unsaved account; onSaveRequested replaces it with the id returned by
         * save, so a second save updates the same row.
         */
        private int accountId = -1;

        public void setProtocol(ProtocolType protocol) {
            this.protocol = protocol;
        }

        public ProtocolType getProtocol() {
            return protocol;
        }

        public int getAccountId() {
            return accountId;
        }
    }

    protected final CallContext callContext = new CallContext();

    /** Keys of the preferences the user changed. */
    protected final Set<String> changedKeys = new HashSet<>();

    /** Account fields and lists found changed (see reportChange). */
    protected final List<String> changedItems = new ArrayList<>();

    /** Text shown as the transport's summary. */
    protected final PreferenceSummary transportSummary = new PreferenceSummary();

    /**
     * Protected so subclasses can read or adjust the username field.
     */
    protected EditTextPreference usernameField;

    private EditTextPreference nameField;
    private EditTextPreference hostField;
    private EditTextPreference passwordField;
    /**
     * Null until the codec screen returns a result; while it is null, saving leaves the stored
     * codec rows untouched.
     */
    private ArrayList<CodecItem> audioCodecs;
    /**
     * Null until the number-rewriting screen returns; while it is null, no number prefix is saved.
     */
    private NumberRewritingParcel numberParcel;

    public abstract ProtocolType getProtocolType();

    /**
     * Compares the stored account with the edited one, calling reportChange for each field the
     * preference keys do not cover.
     */
    public abstract void reportAccountChanges(StoredAccount oldAccount, StoredAccount currentAccount);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindPreferences();
        // A missing extra gives -1, and an id whose account no longer exists is reset to -1 below,
        // so either way the screen edits a new account.
        callContext.accountId = requireActivity().getIntent().getIntExtra("account_id", -1);
        StoredAccount account = callContext.accountId == -1 ? null
                : AppDatabase.getInstance().getAccountById(callContext.accountId);
        if (account == null) {
            callContext.accountId = -1;
            loadConfigToPreferences();
        } else {
            populatePreferences(account);
        }
    }

    /**
     * Told when the edited account's registration state changes.
     */
    public void onStateChanged(int state) {
    }

    protected void bindPreferences() {
        nameField = findPreference(getString(R.string.pref_key_account_name));
        hostField = findPreference(getString(R.string.pref_key_host));
        usernameField = findPreference(getString(R.string.pref_key_username));
        passwordField = findPreference(getString(R.string.pref_key_password));
        nameField.setOnPreferenceChangeListener(this);
        hostField.setOnPreferenceChangeListener(this);
        usernameField.setOnPreferenceChangeListener(this);
        passwordField.setOnPreferenceChangeListener(this);

        // Passes the current id (-1 when unsaved) and any list edited but not yet saved, so
        // reopening the codec screen shows those edits.
        findPreference(getString(R.string.pref_key_audio_codec_settings)).setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), CodecActivity.class);
            intent.putExtra("account_id", callContext.getAccountId());
            intent.putExtra("codec_type", "audio_codec");
            intent.putExtra("account_type", getProtocolType().toString());
            if (audioCodecs != null) {
                intent.putExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList",
                        new ParcelEntry(audioCodecs));
            }
            startActivityForResult(intent, REQUEST_AUDIO_CODECS);
            return true;
        });
        findPreference(getString(R.string.pref_key_number_rewriting)).setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), ValnorelPreferenceActivityContainer.class);
            intent.putExtra("PreferenceFragmentTag", 103);
            intent.putExtra("account_id", callContext.getAccountId());
            if (numberParcel != null) {
                intent.putExtra("number_parcel", numberParcel);
            }
            startActivityForResult(intent, REQUEST_NUMBER_REWRITING);
            return true;
        });
    }

    protected void populatePreferences(StoredAccount account) {
        nameField.setText(account.getName());
        hostField.setText(account.getHost());
        usernameField.setText(account.getUsername());
        passwordField.setText(account.getPassword());
    }

    /**
     * Resets the fields of a new account.
     */
    protected void loadConfigToPreferences() {
        nameField.setText("");
        hostField.setText("");
        usernameField.setText("");
        passwordField.setText("");
    }

    protected StoredAccount buildAccount(StoredAccount account) {
        account.setProtocolType(getProtocolType());
        // Name, host and username are trimmed, but the password is kept as typed, spaces included.
        account.setName(trimmed(nameField));
        account.setHost(trimmed(hostField));
        account.setUsername(trimmed(usernameField));
        account.setPassword(passwordField.getText() == null ? "" : passwordField.getText());
        if (TextUtils.isEmpty(account.getName())) {
            account.setName(account.getUsername() + "@" + account.getHost());
        }
        return account;
    }

    /**
     * Adds the fields that must be filled in before the account is saved.
     */
    protected void collectPreferences(PreferenceCollector preferenceCollector) {
        // Name and password are not required; an empty name is filled in by buildAccount.
        preferenceCollector.add(hostField);
        preferenceCollector.add(usernameField);
    }

    /**
     * Saves the codec lists the subclass edited, now that the account has an id.
     */
    public void assignAccountIdToCodecs(int accountId) {
    }

    protected void reportChange(String oldValue, String newValue, String item) {
        // TextUtils.equals treats two nulls as equal but null and "" as different, so a field
        // going from null to "" is reported as changed.
        if (!TextUtils.equals(oldValue, newValue)) {
            changedItems.add(item);
        }
    }

    protected void applyPreferenceChange(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        applyPreferenceChange(sharedPreferences, key);
        Preference transport = findPreference(getString(R.string.pref_key_transport_type));
        // Runs after applyPreferenceChange, so a subclass can update transportSummary there before
        // it is shown as the transport's summary.
        if (transport != null && key.equals(transport.getKey())) {
            transport.setSummary(transportSummary.toString());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every edit records its key without comparing old and new values, and returning true lets
        // the preference store the value.
        changedKeys.add(preference.getKey());
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or an empty result leaves the edited lists and the change markers as
        // they were.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_AUDIO_CODECS) {
            ParcelEntry entry = data.getParcelableExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList");
            // The returned list replaces the whole edited list.
            audioCodecs = entry.getCodecItems();
            changedItems.add("audio_codec_list");
        } else if (requestCode == REQUEST_NUMBER_REWRITING) {
            numberParcel = data.getParcelableExtra("number_parcel");
            changedItems.add("number_rewriting");
        }
    }

    /**
     * Saves the account when something changed (a new account always) and registers it again;
     * a required field left empty keeps the screen open.
     */
    @Override
    public void onSaveRequested() {
        PreferenceCollector collector = new PreferenceCollector();
        collectPreferences(collector);
        Preference empty = collector.findEmpty();
        if (empty != null) {
            ToastHelper.show(getString(R.string.account_field_required, empty.getTitle()));
            return;
        }
        AppDatabase accounts = AppDatabase.getInstance();
        int accountId = callContext.getAccountId();
        // stored is read only for the comparison; buildAccount writes into the object it is given,
        // so it gets the result of a second read, and stored keeps the old values that
        // reportAccountChanges compares against.
        StoredAccount stored = accountId == -1 ? null : accounts.getAccountById(accountId);
        StoredAccount account = buildAccount(stored == null ? new StoredAccount() : accounts.getAccountById(accountId));
        if (stored != null) {
            reportAccountChanges(stored, account);
            // An existing account with nothing changed closes without saving or registering again;
            // a new account never takes this path.
            if (changedKeys.isEmpty() && changedItems.isEmpty()) {
                super.onSaveRequested();
                return;
            }
        }
        // save returns the row's id, which is the fresh id for a new account, and callContext
        // keeps it for any later save.
        accountId = accounts.save(account);
        callContext.accountId = accountId;
        if (audioCodecs != null) {
            for (CodecItem codec : audioCodecs) {
                // The rows in the list must be AccountCodec items, since each one is cast here to
                // reach its id and account id.
                AccountCodec row = (AccountCodec) codec;
                row.accountId = accountId;
                if (row.id == 0) {
                    // An id of 0 marks a row that has never been saved; it gets a new id from the
                    // account id and the row's order before it is written.
                    row.id = accounts.nextCodecId(accountId, row.order);
                }
                accounts.save(row, "account_codec", "account_codec_id");
            }
        }
        if (numberParcel != null) {
            numberParcel.setAccountId(accountId);
            accounts.saveNumberPrefix(numberParcel.toNumberPrefix());
        }
        assignAccountIdToCodecs(accountId);
        // The account is read again so registration sees the row exactly as it was saved,
        // including its id.
        register(accounts.getAccountById(accountId));
        // The caller learns which account was saved, which matters for a new account whose id was
        // only made here.
        requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("account_id", accountId));
        super.onSaveRequested();
    }

    /**
     * A registered account takes the saved settings and registers again; a new one is registered.
     */
    private static void register(StoredAccount saved) {
        // An account without a session goes through refreshAccounts; a known one first takes the
        // new settings and then registers again, and refreshSipSettings does nothing when the
        // account is disabled.
        Account account = AccountSession.getInstance().getAccount(saved.getAccountId());
        if (account == null) {
            EngineAccountManager.getInstance().refreshAccounts();
            return;
        }
        try {
            account.applyConfig(saved);
            account.refreshSipSettings();
        } catch (AccountException e) {
            PhoneUtils.handleException("AccountPreferenceBaseFragment", e);
        }
    }

    private static String trimmed(EditTextPreference preference) {
        // A preference with no text yet counts as "", which lets collectPreferences treat it as
        // empty.
        return preference.getText() == null ? "" : preference.getText().trim();
    }
}
