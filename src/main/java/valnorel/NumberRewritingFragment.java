/*
 * Preference screen that edits an account's number-rewriting settings: stripping dial characters,
 * rewriting with a country and prefix, and removing the country code. The result goes back to the
 * calling activity as a NumberRewritingParcel in its result intent. onViewCreated binds the
 * preferences, which shows a spinner and starts CountryLoadTask to build the country labels in the
 * background. It then fills the values from a parcel in the intent, from the account's stored
 * NumberPrefix, or from config defaults when no account id was given. Saving through the home
 * button or onSaveRequested builds the parcel, unless rewriting is on and the country still equals
 * the config fallback value, in which case a discard dialog is shown.
 */
package valnorel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.valnorel.android.context.database.model.NumberRewritingParcel;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.api.ListPreferenceWithOther;
import com.valnorel.android.preferences.api.PhoneEditTextPreference;
import com.zoiperpremium.android.app.R;

public class NumberRewritingFragment extends BasePreferenceFragment {
    private CheckBoxPreference stripDialPref;
    private CheckBoxPreference rewritingPref;
    private CheckBoxPreference removeCountryCodePref;
    private EditTextPreference stripCharactersPref;
    private ListPreferenceWithOther countriesList;
    private EditTextPreference rewritingPrefixPref;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private String[] countryNames;
    private String[] countryCodes;
    private String[] countryLabels;
    private int accountId;
    private PhoneNumberUtil phoneNumberUtil;

    public NumberRewritingFragment() {
        // The default SharedPreferences is read only by loadDefaults, for the saved default
        // country.
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getInstance());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = getActivity().getIntent();
        // -1 means no account id was passed; in that case, and with no parcel, the config defaults
        // are loaded.
        accountId = intent.getIntExtra("account_id", -1);

        // Must run before any load method, because the load methods write to the preference fields
        // this call assigns.
        bindPreferences();

        // A parcel in the intent wins over the stored account settings, so values edited earlier
        // and passed back in are shown instead of the saved ones.
        if (intent.hasExtra("number_parcel")) {
            NumberRewritingParcel parcel = intent.getParcelableExtra("number_parcel");
            loadAccountSettings(parcel.toNumberPrefix());
        } else if (accountId == -1) {
            loadDefaults();
        } else {
            loadAccountSettings(AppDatabase.getInstance().getNumberPrefix(accountId));
        }

        // Change listeners fire only on user edits, so the dependent fields are disabled here to
        // match the loaded check box states.
        if (!stripDialPref.isChecked()) {
            stripCharactersPref.setEnabled(false);
        }

        if (!rewritingPref.isChecked()) {
            countriesList.setEnabled(false);
            rewritingPrefixPref.setEnabled(false);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof PhoneEditTextPreference) {
            // Phone-number fields get a custom dialog; the target fragment lets the dialog hand
            // its value back to this fragment.
            PhoneInputPreferenceDialog dialog = PhoneInputPreferenceDialog.newInstance(preference.getKey(), true);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home saves and finishes the activity, then still falls through to the superclass
        // handler, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            saveAndFinish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveRequested() {
        saveAndFinish();
    }

    private void saveAndFinish() {
        // Rewriting switched on while the selected country equals the config fallback value (the
        // same one loadDefaults falls back to) blocks saving, and the user is offered to discard
        // instead.
        if (countriesList.getValue().trim().equals(ConfigFactory.getInstance().getString(215)) && rewritingPref.isChecked()) {
            showDiscardDialog();
        } else {
            // The parcel is put back into the activity's own launching intent, and that intent is
            // returned as the result with RESULT_OK.
            Intent intent = getActivity().getIntent();
            NumberRewritingParcel parcel = new NumberRewritingParcel();
            parcel.setAccountId(accountId);
            parcel.setStripDialEnabled(stripDialPref.isChecked());
            parcel.setStripCharacters(stripCharactersPref.getText());
            parcel.setRewritingEnabled(rewritingPref.isChecked());
            parcel.setRewritingCountry(countriesList.getValue().trim());
            String rewritingPrefix = rewritingPrefixPref.getText();
            // A prefix that was never set is stored as an empty string; otherwise surrounding
            // spaces are trimmed.
            parcel.setRewritingPrefix(rewritingPrefix == null ? "" : rewritingPrefix.trim());
            parcel.setRemoveCountryCode(removeCountryCodePref.isChecked());
            intent.putExtra("number_parcel", parcel);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    private void showDiscardDialog() {
        ActionDialog dialog = new DiscardChangesDialog();
        dialog.getInfoContainer()
                .setTitle(getString(R.string.discdar_changes_title))
                .setMessage(getString(R.string.number_rewriting_dialog_info))
                .setPositiveButtonText(getString(R.string.discard))
                .setNegativeButtonText(getString(R.string.button_cancel));

        dialog.show(AccountsHelper.toAppCompatActivity(getActivity()).getSupportFragmentManager());
    }

    private void loadDefaults() {
        // Defaults come from ConfigFactory. Only the country may be overridden by the saved
        // default-country preference. The remove-country-code box is not set here and keeps its
        // value from the preference XML.
        stripDialPref.setChecked(ConfigFactory.getInstance().getBoolean(212));
        stripCharactersPref.setText(ConfigFactory.getInstance().getString(213));
        rewritingPref.setChecked(ConfigFactory.getInstance().getBoolean(214));

        String prefCountry = sharedPreferences.getString(getString(R.string.pref_key_number_rewriting_defauilt_country), ConfigFactory.getInstance().getString(215));

        // findCountryIndex maps the country code to a list index and gives 0 when nothing matches.
        countriesList.setValueIndex(findCountryIndex(prefCountry));
        rewritingPrefixPref.setText(ConfigFactory.getInstance().getString(216));
    }

    private void loadAccountSettings(NumberPrefix prefix) {
        // A null prefix, such as for an account with no stored settings, leaves every preference
        // at its current value.
        if (prefix != null) {
            stripDialPref.setChecked(prefix.isStripDialEnabled());
            stripCharactersPref.setText(prefix.getStripCharacters());
            rewritingPref.setChecked(prefix.isRewritingEnabled());
            countriesList.setValueIndex(findCountryIndex(prefix.getNumberRewritingCountry()));
            rewritingPrefixPref.setText(prefix.getNumberRewritingPrefix());
            removeCountryCodePref.setChecked(prefix.isRemoveCountryCode());
        }
    }

    /**
     * Returns the index of the first entry in countryCodes equal to prefCountry, ignoring case, so
     * "gb" would match "GB". If no entry matches, it returns 0, the first list entry.
     */
    private int findCountryIndex(String prefCountry) {
        int simState = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimState();

        if (simState != TelephonyManager.SIM_STATE_UNKNOWN || simState != TelephonyManager.SIM_STATE_ABSENT) {
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCodes[i].equalsIgnoreCase(prefCountry)) {
                    return i;
                }
            }
        }

        return 0;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Unused - Override required
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.account_number_rewriting_preferences;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_label_number_rewriting;
    }

    /**
     * Builds the country labels off the UI thread. onPostExecute runs on the UI thread, where it
     * fills the list and closes the spinner opened in bindPreferences.
     */
    class CountryLoadTask extends AsyncTask<Void, Void, Void> {
        private CountryLoadTask() {
            // Internal class constructor - Empty
        }

        @Override
        protected Void doInBackground(Void... voids) {
            buildCountryLabels();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Labels and codes line up by index, so a shown label selects the code at the same
            // position.
            countriesList.setEntries(countryLabels);
            countriesList.setEntryValues(countryCodes);
            countriesList.updateSummary();

            progressDialog.dismiss();
        }
    }

    private void bindPreferences() {
        stripDialPref = findPreference(getString(R.string.pref_key_enable_strip_dial_characters));
        // The characters field is editable only while stripping is on; returning true accepts the
        // new value.
        stripDialPref.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean enabled = (Boolean) newValue;

            if (enabled) {
                stripCharactersPref.setEnabled(true);
            } else {
                stripCharactersPref.setEnabled(false);
            }

            return true;
        });

        stripCharactersPref = findPreference(getString(R.string.pref_key_characters_to_strip));
        rewritingPref = findPreference(getString(R.string.pref_key_enable_number_rewriting));
        // The country list and the prefix field are editable only while rewriting is on.
        rewritingPref.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean enabled = (Boolean) newValue;

            if (enabled) {
                countriesList.setEnabled(true);
                rewritingPrefixPref.setEnabled(true);
            } else {
                countriesList.setEnabled(false);
                rewritingPrefixPref.setEnabled(false);
            }

            return true;
        });

        countriesList = findPreference(getString(R.string.pref_key_number_rewriting_countries_list));
        rewritingPrefixPref = findPreference(getString(R.string.pref_key_number_rewriting_prefix));

        // The spinner cannot be cancelled, so the screen stays blocked until CountryLoadTask
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading_data_message));
        progressDialog.show();

        // countryNames and countryCodes are parallel arrays; buildCountryLabels indexes both with
        // the same i and expects them to have the same length.
        countryNames = getResources().getStringArray(R.array.countries_array);
        countryCodes = getResources().getStringArray(R.array.countries_array_values);

        removeCountryCodePref = findPreference(getString(R.string.pref_key_number_rewriting_remove_country_code));

        // Started after both arrays are loaded, because the background task reads them.
        new CountryLoadTask().execute();
    }

    private void buildCountryLabels() {
        countryLabels = new String[countryNames.length];
        // The first entry is copied as is, without a dialing code, and the loop starts at 1. For a
        // name "Germany" with code "DE", the label becomes "Germany (49 DE)", using the dialing
        // code from PhoneNumberUtil.
        countryLabels[0] = countryNames[0];

        for (int i = 1; i < countryLabels.length; i++) {
            countryLabels[i] = countryNames[i] + " (" + phoneNumberUtil.getCountryCodeForRegion(countryCodes[i]) + " " + countryCodes[i] + ")";
        }
    }
}
