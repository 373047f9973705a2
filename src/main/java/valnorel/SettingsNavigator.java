package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.preferences.CallRecordingPreference;
import com.valnorel.android.preferences.SettingsActivity;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.ui.InformationActivity;
import com.valnorel.android.ui.MainActivity;
import com.valnorel.android.ui.accounts.AccountsActivity;
import com.valnorel.android.ui.enterprise.EnterpriseActivity;

/**
 * Opens the screen behind a menu index, as the drawer menu (config 2001) and the settings list
 * name them: 1 settings, 2 information, 3 enterprise activation, 4 exit, 17 premium features,
 * 102 accounts, 110 call recordings, and the preference screens 101-117 in their container.
 */
public class SettingsNavigator {

    /**
     * The drawer's entry point. Index 17 needs the unlock, as in the settings list; without it
     * the upgrade screen opens.
     */
    public static void openItem(Activity activity, int index) {
        if (index == 17 && !CallFeatures.isUnlocked()) {
            KeyboardUtils.launchUpgrade(activity);
        } else {
            open(activity, index);
        }
    }

    public static void open(Context context, int index) {
        Intent intent = createIntent(context, index);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The screen answers the caller's onActivityResult with the index as request code.
     */
    public static void openSettingsForResult(Activity activity, int index) {
        Intent intent = createIntent(activity, index);
        if (intent != null) {
            activity.startActivityForResult(intent, index);
        }
    }

    public static void openQrScanner(Activity activity) {
        activity.startActivity(new Intent(activity, CaptureActivity.class));
    }

    /**
     * The engine has (re)applied the settings: the drawer menu is rebuilt on the main screen's
     * next resume.
     */
    public static void markNavigationChanged() {
        PreferenceTracker.setNavigationChanged(true);
    }

    /**
     * An account's registration failed: the main screen comes up with the failed-registration
     * notice.
     */
    public static void onCallFailed(final Context context) {
        context.getApplicationContext().startActivity(new Intent(context, MainActivity.class).putExtra("failed_info", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    static Intent createIntent(Context context, int index) {
        switch (index) {
            case 1:
                return new Intent(context, SettingsActivity.class);
            case 2:
                return new Intent(context, InformationActivity.class);
            case 3:
                return new Intent(context, EnterpriseActivity.class);
            case 4:
                return new Intent(context, MainActivity.class).putExtra("exit_valnorel", true)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            case 17:
                return new Intent(context, PremiumFeaturesActivity.class);
            case 102:
                return new Intent(context, AccountsActivity.class);
            case 110:
                return new Intent(context, CallRecordingPreference.class);
            default:
                if (index >= 101 && index <= 117) {
                    return new Intent(context, ValnorelPreferenceActivityContainer.class)
                            .putExtra("PreferenceFragmentTag", index);
                }
                Logger.log("SettingsNavigator", "no screen for index " + index);
                return null;
        }
    }
}
