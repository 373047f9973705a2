/*
 * Fills the number-rewriting country list once per preferences store. The first run stores a
 * default country and sets a flag; later runs see the flag and change nothing. With no SIM or an
 * unknown SIM state, the country comes from configuration; otherwise it is the SIM's ISO country
 * code.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.zoiperpremium.android.app.R;

public class DefaultCountryTrigger implements TriggerAction {

    @Override
    public void trigger(final Activity activity) throws TriggerException {
        if (DebugFlags.isEnabled()) {
            Logger.log("DefaultCountryPicker", " - onReceive");
        }
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The flag key is read through getText and written through getString from the same
        // resource, so both name one preference; a missing flag reads as false.
        final boolean defaultCountrySet = sharedPreferences.getBoolean(activity.getText(R.string.pref_key_default_country).toString(), false);
        if (!defaultCountrySet) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            final String defaultCountry = getDefaultCountry(activity);
            editor.putBoolean(activity.getString(R.string.pref_key_default_country), true);
            editor.putString(activity.getString(R.string.pref_key_number_rewriting_countries_list),
                    defaultCountry);
            editor.apply();
        }
    }

    private String getDefaultCountry(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int simState = tm.getSimState();
        if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
            return ConfigFactory.getInstance().getString(215);
        } else {
            return tm.getSimCountryIso();
        }
    }
}
