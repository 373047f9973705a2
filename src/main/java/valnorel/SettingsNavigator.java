package valnorel;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.zxing.client.android.CaptureActivity;
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.CallRecordingPreference;
import com.valnorel.android.preferences.SettingsActivity;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.ui.InformationActivity;
import com.valnorel.android.ui.MainActivity;
import com.valnorel.android.ui.accounts.AccountsActivity;
import com.valnorel.android.ui.enterprise.EnterpriseActivity;
import com.zoiperpremium.android.app.R;

/**
 * Opens the screen behind a menu index, as the drawer menu (config 2001) and the settings list
 * name them: 1 settings, 2 information, 3 enterprise activation, 4 exit, 17 premium features,
 * 102 accounts, 110 call recordings, and the preference screens 101-117 in their container.
 */
public class SettingsNavigator {

    private static final int FAILED_REGISTRATION_NOTIFICATION_ID = 5;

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

    /**
     * The engine started afresh: an earlier failed-registration notice no longer applies.
     */
    public static void init() {
        NotificationManager manager = ValnorelApp.getContext().getSystemService(NotificationManager.class);
        manager.cancel(FAILED_REGISTRATION_NOTIFICATION_ID);
    }

    /**
     * An account's registration failed: a notice that opens the main screen with the failure
     * notice ("failed_info").
     */
    public static void onCallFailed(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("failed_info", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(context, FAILED_REGISTRATION_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, "registration-channel")
                .setSmallIcon(R.drawable.ic_notification_user_failed_lollipop)
                .setContentTitle(context.getString(R.string.failed_registration_title))
                .setContentText(context.getString(R.string.failed_registration_message))
                .setContentIntent(content)
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(FAILED_REGISTRATION_NOTIFICATION_ID, notification);
    }

    public static void openQrScanner(Activity activity) {
        activity.startActivity(new Intent(activity, CaptureActivity.class));
    }

    /**
     * The engine has (re)applied the settings: the drawer menu is rebuilt on the main screen's
     * next resume.
     */
    public static void init() {
        PreferenceTracker.setNavigationChanged(true);
    }

    /**
     * A call failed: the user is told, on the main thread.
     */
    public static void onCallFailed(final Context context) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, R.string.toast_call_failed, Toast.LENGTH_SHORT).show());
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
