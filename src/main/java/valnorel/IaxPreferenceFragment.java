/*
 * Handles the IAX account form on top of the shared account fragment. onCreate marks the call
 * context as IAX, and getProtocolType reads that back. bindPreferences finds the caller-number and
 * context fields. populatePreferences fills them from a stored account, while
 * loadConfigToPreferences clears them. buildAccount lets the base class fill the shared fields and
 * then copies in the trimmed IAX values.
 */
package valnorel;

import android.os.Bundle;

import androidx.preference.EditTextPreference;

import com.zoiperpremium.android.app.R;

/**
 * Shown when the user wants to add <b>IAX</b> account.
 */
public class IaxPreferenceFragment extends AccountPreferenceBaseFragment {

    /**
     * Field for the caller number, filled by bindPreferences.
     */
    private EditTextPreference callerNumberPref;

    /**
     * Field for the IAX context, filled by bindPreferences.
     */
    private EditTextPreference contextPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, on the callContext that getProtocolType reads back.
        callContext.setProtocol(ProtocolType.PROTO_IAX);
    }

    @Override
    public void onStateChanged(int state) {
        // Nothing to do here.
    }

    @Override
    public void reportAccountChanges(StoredAccount oldAccount,
                                     StoredAccount currentAccount) {
        // Only name and ringtone changes are reported here; caller number and context changes are
        // not.
        reportChange(oldAccount.getName(), currentAccount.getName(), "name");
        reportChange(oldAccount.getRingtoneUrl(), currentAccount.getRingtoneUrl(), "ringtone_url");
    }

    @Override
    public ProtocolType getProtocolType() {
        return callContext.getProtocol();
    }

    @Override
    protected StoredAccount buildAccount(StoredAccount account) {
        // The base class fills the shared fields first, and the IAX fields are added on top.
        account = super.buildAccount(account);

        String value = callerNumberPref.getText();
        // Null text leaves the account's current value alone; otherwise the value is trimmed, so "
        // 100 " is stored as "100".
        if (value != null) {
            value = value.trim();
            account.setCallerNumber(value);
        }

        value = contextPref.getText();
        if (value != null) {
            value = value.trim();
            account.setIaxContext(value);
        }

        return account;
    }

    /**
     * Resets all the fields of the IAX account to default values.
     */
    @Override
    protected void loadConfigToPreferences() {
        super.loadConfigToPreferences();
        // Empty strings rather than null, so a later buildAccount stores empty values instead of
        // skipping them.
        this.callerNumberPref.setText("");
        this.contextPref.setText("");
    }

    @Override
    protected void populatePreferences(StoredAccount account) {
        super.populatePreferences(account);
        this.callerNumberPref.setText(account.getCallerNumber());
        // This fragment becomes the change listener for both IAX fields, as with the base fields.
        this.callerNumberPref.setOnPreferenceChangeListener(this);
        this.contextPref.setText(account.getIaxContext());
        this.contextPref.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void bindPreferences() {
        super.bindPreferences();
        // Must run before populatePreferences, loadConfigToPreferences or buildAccount, which use these fields
        // without null checks.
        this.callerNumberPref = findPreference(
                getString(R.string.pref_key_caller_number));
        this.contextPref = findPreference(
                getString(R.string.pref_key_context));
    }

    @Override
    public int getPreferenceXml() {
        return (R.xml.iax_preferences);
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_label_iax_account;
    }
}
