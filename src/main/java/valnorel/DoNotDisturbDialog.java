/*
 * Confirmation dialog about Do Not Disturb access, shown at most once by means of a boolean
 * preference. shouldShow reads the flag, show sets it before the dialog appears, and OK opens the
 * system settings for notification policy access.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.zoiperpremium.android.app.R;

/**
 * Asks once for Do Not Disturb access, which lets incoming calls ring while Do Not Disturb is on.
 */
public class DoNotDisturbDialog extends ConfirmationDialog {
    /**
     * Key in the default shared preferences; while it is absent, the dialog counts as never shown.
     */
    private static final String PREF_SHOWN = "pref_key_dnd_access_asked";

    private final Context context;

    public DoNotDisturbDialog(Context context) {
        super("DoNotDisturbDialog");
        this.context = context;
        getInfoContainer()
                .setTitle(context.getString(R.string.dnd_dialog_title))
                .setMessage(context.getString(R.string.dnd_dialog_message, context.getString(R.string.app_name)))
                .setPositiveButtonText(context.getString(R.string.button_ok))
                .setNegativeButtonText(context.getString(R.string.button_cancel));
    }

    public static boolean shouldShow(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SHOWN, false);
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // The flag is set when the dialog is shown, not when a button is tapped, so cancelling
        // still counts as having asked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SHOWN, true).apply();
        super.show(fragmentManager);
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        super.onPositiveButtonClick(view, dialog);
        // The base class handles the click before the settings screen is started from the
        // constructor's context.
        context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }
}
