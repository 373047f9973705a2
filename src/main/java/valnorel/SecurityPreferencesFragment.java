package valnorel;

import android.content.SharedPreferences;


import com.zoiperpremium.android.app.R;

/**
 * Security settings: clearing the trusted certificates and the ZRTP cache.
 */
public class SecurityPreferencesFragment extends BasePreferenceFragment {


    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Nothing to do here
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.security_preferences;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_security;
    }
}
