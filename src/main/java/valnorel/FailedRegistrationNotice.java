/*
 * Builds a confirmation dialog with the failed-registration title and message from string
 * resources and shows it through the activity's support fragment manager.
 */
package valnorel;

import androidx.appcompat.app.AppCompatActivity;

import com.zoiperpremium.android.app.R;

/**
 * Shown when the main screen is opened from a failed-registration notification.
 */
public class FailedRegistrationNotice {

    public static void show(AppCompatActivity activity) {
        ConfirmationDialog dialog = new ConfirmationDialog("FailedRegistrationNotice");
        dialog.getInfoContainer()
                .setTitle(activity.getString(R.string.failed_registration_title))
                .setMessage(activity.getString(R.string.failed_registration_message));
        dialog.show(activity.getSupportFragmentManager());
    }
}
