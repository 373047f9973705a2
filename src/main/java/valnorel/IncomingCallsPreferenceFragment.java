/*
 * Shows the incoming-calls settings from R.xml.incoming_calls under its title, with no extra
 * handling when a preference value changes.
 */
package valnorel;

import android.content.SharedPreferences;

import com.zoiperpremium.android.app.R;

public class IncomingCallsPreferenceFragment extends BasePreferenceFragment {

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Nothing to do here
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.incoming_calls;
    }

    @Override
    public int getTitleResId() {
        return R.string.config_label_incoming_calls;
    }
}
