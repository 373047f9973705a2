package valnorel;

import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields an account screen needs filled in before it saves.
 */
public class PreferenceCollector {

    private final List<Preference> preferences = new ArrayList<>();

    public void add(Preference preference) {
        if (preference != null) {
            preferences.add(preference);
        }
    }

    /**
     * The first collected field that is empty, or null when all are filled in.
     */
    public Preference findEmpty() {
        for (Preference preference : preferences) {
            String value = null;
            if (preference instanceof EditTextPreference) {
                value = ((EditTextPreference) preference).getText();
            } else if (preference instanceof ListPreference) {
                value = ((ListPreference) preference).getValue();
            }
            if (value == null || TextUtils.isEmpty(value.trim())) {
                return preference;
            }
        }
        return null;
    }
}
