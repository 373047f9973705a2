/*
 * Shows the startup message once per stored flag; shouldShow needs both a non-empty message and an
 * unset flag.
 */
package valnorel;

import androidx.appcompat.app.AppCompatActivity;

import com.valnorel.android.phone.ValnorelApp;

/**
 * The configured startup message (config 1603), shown once when the main screen first appears.
 */
public class StartupPrompt {
    private static final String PREF_SHOWN = "pref_key_startup_prompt_shown";

    public static boolean shouldShow() {
        return !ConfigFactory.getInstance().getString(1603).isEmpty()
                && !ValnorelApp.getInstance().getPrefs().getBoolean(PREF_SHOWN, false);
    }

    public static void show(AppCompatActivity activity) {
        // The flag is set before the dialog shows, so the prompt is not repeated even if it is
        // dismissed unread or the screen is recreated.
        ValnorelApp.getInstance().getPrefs().edit().putBoolean(PREF_SHOWN, true).apply();
        ConfirmationDialog dialog = new ConfirmationDialog("StartupPrompt");
        dialog.getInfoContainer().setMessage(ConfigFactory.getInstance().getString(1603));
        dialog.show(activity.getSupportFragmentManager());
    }
}
