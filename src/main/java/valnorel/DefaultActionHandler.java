package valnorel;

import android.content.Context;
import android.view.View;

import androidx.preference.Preference;

import com.zoiperpremium.android.app.R;

/**
 * Rows of features that the licence has not unlocked are shown dimmed; a tap on one opens the
 * upgrade screen when an upgrade can be bought. The screens rebind these rows on resume, so a
 * purchase shows at once.
 */
public class DefaultActionHandler implements ActionHandler {

    @Override
    public void bindView(View view, Preference preference) {
        view.setAlpha(isLocked(preference) ? 0.5f : 1f);
    }

    @Override
    public void handleClick(Context context, Preference preference) {
        if (isLocked(preference) && SettingsMenu.isUpgradeAvailable()) {
            KeyboardUtils.launchUpgrade(AccountsHelper.getActivity(context));
        }
    }

    private boolean isLocked(Preference preference) {
        String key = preference.getKey();
        if (key == null) {
            return false;
        }
        Context context = preference.getContext();
        if (key.equals(context.getString(R.string.pref_key_zrtp_enable))) {
            return !CallFeatures.isZrtpEnabled();
        }
        if (key.equals(context.getString(R.string.pref_key_enable_presence))
                || key.equals(context.getString(R.string.pref_key_enable_publish_presence))) {
            return !CallFeatures.isPresenceEnabled();
        }
        if (key.equals(context.getString(R.string.pref_key_subscribe_mwi))) {
            return !CallFeatures.isMwiEnabled();
        }
        if (key.equals(context.getString(R.string.pref_key_signaling_qos_dscp))
                || key.equals(context.getString(R.string.pref_key_media_qos_dscp))) {
            return !CallFeatures.isQosSupported();
        }
        if (key.equals(context.getString(R.string.color_picker_button_pref_key))) {
            return !CallFeatures.isCustomizationAvailable();
        }
        return false;
    }
}
