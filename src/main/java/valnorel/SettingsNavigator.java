package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;
import com.valnorel.android.preferences.CallRecordingPreference;
import com.valnorel.android.ui.InformationActivity;
import com.valnorel.android.ui.accounts.AccountsActivity;
import com.valnorel.android.ui.enterprise.EnterpriseActivity;

/**
 * Opens the screen behind a menu index, as the drawer menu and the settings list name them:
 * 102 the accounts list, 2 the information screen, 3 enterprise activation.
 */
public class SettingsNavigator {

    /**
     * The drawer's entry point; opens the same screens as open().
     */
    public static void openItem(Activity activity, int index) {
        open(activity, index);
    }

    public static void open(Context context, int index) {
        Intent intent = createIntent(context, index);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The main screen's QR icon: the provisioning QR scanner.
     */
    public static void openQrScanner(Activity activity) {
        activity.startActivity(new Intent(activity, CaptureActivity.class));
    }

    static Intent createIntent(Context context, int index) {
        switch (index) {
            case 2:
                return new Intent(context, InformationActivity.class);
            case 3:
                return new Intent(context, EnterpriseActivity.class);
            case 102:
                return new Intent(context, AccountsActivity.class);
            case 110:
                return new Intent(context, CallRecordingPreference.class);
            default:
                Logger.log("SettingsNavigator", "no screen for index " + index);
                return null;
        }
    }
}
