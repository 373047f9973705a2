/*
 * Lets the user pick which contact sources are shown. A click on the sources preference opens a
 * filter picker for a result and passes it the current filter. When the picker returns, the chosen
 * filter is applied to the shared ContactListManager. The manager is looked up in onCreate and
 * again on each click, and onActivityResult uses whichever instance the field holds.
 */
package valnorel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.valnorel.android.contacts.account.ContactListFilter;
import com.valnorel.android.preferences.api.PreferenceWrapper;
import com.zoiperpremium.android.app.R;

public class ContactsPreferenceFragment extends BasePreferenceFragment implements
        Preference.OnPreferenceClickListener {

    /**
     * Request code that links the picker launch to its result; onActivityResult ignores any other
     * code.
     */
    private static final int REQUEST_SELECT_FILTER = 2;

    private ContactListManager contactListManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here too, so a fragment recreated while the picker is open still applies its result.
        contactListManager = ContactListManager.getInstance(getActivity());
        final PreferenceWrapper sourcesPreference = findPreference(getString(R.string.pref_key_contacts_sources));
        sourcesPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        contactListManager = ContactListManager.getInstance(getActivity());

        // Returning true marks the click as handled.
        ContactFilterLauncher.startForResult(this, REQUEST_SELECT_FILTER, contactListManager.getCurrentFilter());

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The filter is applied only if the request code matches, the result is RESULT_OK and the
        // intent carries "contactListFilter"; a cancelled picker changes nothing.
        if (requestCode != REQUEST_SELECT_FILTER || resultCode != Activity.RESULT_OK
                || !data.hasExtra("contactListFilter")) {
            return;
        }

        ContactListFilter filter = data.getParcelableExtra("contactListFilter");
        // Null guard in case the result arrives before the manager field has been set.
        if (contactListManager != null) {
            contactListManager.setFilter(filter, true);
        }
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public int getPreferenceXml() {
        return R.xml.contacts_preferences;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_contacts;
    }
}
