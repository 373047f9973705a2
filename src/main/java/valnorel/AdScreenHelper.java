/*
 * Decides whether the ad screen may appear and records when it did. shouldShowAdScreen passes only
 * if the config flag is on, the combo pack is inactive, the ad screen feature is enabled, the
 * privacy policy was accepted and the cooldown has run out. It returns false at the first check
 * that fails. recordAdScreenShown writes the same preference key the cooldown reads, so it must
 * run whenever the screen appears or the cooldown never restarts.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.concurrent.TimeUnit;

public class AdScreenHelper {

    public static void recordAdScreenShown() {
        ValnorelApp.getInstance().getPrefs().edit()
                .putLong(ValnorelApp.getInstance().getString(R.string.pref_key_time_last_ad_screen_shown), System.currentTimeMillis())
                .apply();
    }

    public static boolean shouldShowAdScreen() {
        boolean adAvailable = ConfigFactory.getConfig().getBoolean(1607);
        if (!adAvailable) {
            return false;
        }
        if (CallFeatures.isComboActive()) {
            return false;
        }
        if (!CallFeatures.isAdScreenEnabled()) {
            return false;
        }
        if (!isPrivacyPolicyAccepted()) {
            return false;
        }
        return isAdScreenCooldownOver();
    }

    // The ad screen is shown at most once every 30 days.
    private static boolean isAdScreenCooldownOver() {
        long lastShown = ValnorelApp
                .getInstance()
                .getPrefs()
                .getLong(ValnorelApp.getInstance().getString(R.string.pref_key_time_last_ad_screen_shown), 0);
        final long TIME_RANGE = TimeUnit.DAYS.toMillis(30);
        // A missing timestamp reads as 0, so a screen that was never shown passes at once. The
        // test is strict: at exactly 30 days it still fails, and at 30 days plus 1 ms it passes.
        return System.currentTimeMillis() - lastShown > TIME_RANGE;
    }

    private static boolean isPrivacyPolicyAccepted() {
        return ValnorelApp
                .getInstance()
                .getPrefs()
                .getBoolean(ValnorelApp.getInstance()
                        .getString(R.string.pref_key_privacy_policy_accept_clicked), false);
    }
}
