/*
 * Fills in the message and the OK and Cancel texts from resources in its constructor, and forwards
 * each button press to DialogCallbacks, tagged with the dialog's tag, after the base class has
 * handled it.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zoiperpremium.android.app.R;

/**
 * Asks whether to log in without a password. OK confirms; Cancel sends the user back to the field.
 */
public class AuthWithoutPasswordDialog extends ConfirmationDialog {
    private final DialogCallbacks callbacks;

    public AuthWithoutPasswordDialog(Context context, DialogCallbacks callbacks) {
        super("AuthenticationWithoutPasswordDialogFragment");
        this.callbacks = callbacks;
        getInfoContainer().setMessage(context.getString(R.string.auth_without_password_dialog_message))
                .setPositiveButtonText(context.getString(R.string.button_ok))
                .setNegativeButtonText(context.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        super.onPositiveButtonClick(view, dialog);
        // The callback gets FRAGMENT_TAG, the tag passed to super, so a listener shared by several
        // dialogs can tell which one answered.
        callbacks.onDialogConfirmed(FRAGMENT_TAG);
    }

    @Override
    public void onNegativeButtonClick(View view, Dialog dialog) {
        super.onNegativeButtonClick(view, dialog);
        callbacks.onDialogCancelled(FRAGMENT_TAG);
    }
}
