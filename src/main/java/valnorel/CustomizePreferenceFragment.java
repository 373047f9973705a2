/*
 * Holds two entries for changing the app's look: a theme picker and a color picker. Both click
 * listeners start another screen and raise themeChanged. When the user comes back, onResume sees
 * the flag and recreates the activity so the new look is drawn. The listeners are bound in
 * onViewCreated, which runs before onResume, so colorPickerPreference is already set when onResume
 * rebinds it.
 */
package valnorel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.preferences.api.PreferenceWrapper;
import com.valnorel.android.ui.ThemesActivity;
import com.zoiperpremium.android.app.R;

public class CustomizePreferenceFragment extends BasePreferenceFragment {
    private Preference colorPickerPreference;
    /**
     * Raised whenever either editor is launched, even if nothing is changed there, so coming back
     * always triggers one recreate.
     */
    boolean themeChanged = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (themeChanged) {
            // Cleared before recreate so this instance cannot trigger a second recreate on a later
            // resume.
            themeChanged = false;
            getActivity().recreate();
        }
        ((PreferenceWrapper) colorPickerPreference).rebindView();
    }

    private void bindClickListeners() {
        Preference themeButton = findPreference(getString(R.string.pref_key_theme_button));
        themeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                Intent intent = new Intent(getActivity(), ThemesActivity.class);
                startActivity(intent);
                themeChanged = true;
                return true;
            }
        });
        // The summary is computed once, at binding; after a theme change, the recreate runs
        // binding again and refreshes it.
        this.updateThemeSummary(themeButton);


        colorPickerPreference = findPreference(getString(R.string.color_picker_button_pref_key));
        colorPickerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // When customization is unavailable the click returns false, so it is left
                // unhandled and nothing is launched.
                if (CallFeatures.isCustomizationAvailable()) {
                    Intent startPreferenceActivityIntent = new Intent(getActivity(), ValnorelPreferenceActivityContainer.class);
                    startPreferenceActivityIntent.putExtra("PreferenceFragmentTag", 114);
                    startActivity(startPreferenceActivityIntent);
                    themeChanged = true;
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Shows the default-theme label if the active theme equals config integer 901; otherwise it
     * shows the 1-based position in getThemeIds. For example, a theme at index 2 shows "3", and a
     * theme missing from the list gives index -1 and shows "0".
     */
    private void updateThemeSummary(Preference customizeScreen) {
        int currentThemeId = ActiveThemeResolver.getThemeId(getActivity());
        int index = ActionBarHelper.getThemeIds().indexOf(currentThemeId);

        String currentThemeString;
        if (currentThemeId == ConfigFactory.getInstance().getInteger(901)) {
            currentThemeString = getActivity().getString(R.string.default_theme_label);
        } else {
            currentThemeString = "" + (index + 1);
        }

        customizeScreen.setSummary(currentThemeString);
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public int getPreferenceXml() {
        return R.xml.customize_preference;
    }

    @Override
    public int getTitleResId() {
        return R.string.config_label_customize;
    }
}
