package valnorel;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.zoiperpremium.android.app.R;

/**
 * General settings: the start screen, the default country for number rewriting, and audio
 * (audio_preferences, whose values the engine reads at start).
 */
public class GeneralPreferencesFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        addPreferencesFromResource(R.xml.audio_preferences);
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Nothing to do here
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.general_preferences;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_general;
    }
}
