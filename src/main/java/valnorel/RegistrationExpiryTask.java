/*
 * `run` reads the account name from the intent, removes that extra, and shows a titled
 * confirmation dialog naming the account.
 */
package valnorel;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zoiperpremium.android.app.R;

/**
 * Tells the user that the server refused the account's registration expiry; the intent's
 * MALCONFIGURED_REGISTRATION_EXPIRY extra names the account.
 */
public class RegistrationExpiryTask implements Runnable {
    private final AppCompatActivity activity;
    private final Intent intent;

    public RegistrationExpiryTask(AppCompatActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        String account = intent.getStringExtra("MALCONFIGURED_REGISTRATION_EXPIRY");
        // Once removed, the extra is gone from this intent, so a later run on the same intent
        // shows the message with an empty name.
        intent.removeExtra("MALCONFIGURED_REGISTRATION_EXPIRY");
        ConfirmationDialog dialog = new ConfirmationDialog("RegistrationExpiryNotice");
        dialog.getInfoContainer()
                .setTitle(activity.getString(R.string.registration_expiry_title))
                .setMessage(activity.getString(R.string.registration_expiry_message, account == null ? "" : account));
        dialog.show(activity.getSupportFragmentManager());
    }
}
