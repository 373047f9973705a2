/*
 * A confirmation dialog whose button handlers first run the inherited handling, then report the
 * choice to the caller's callbacks with the fragment tag. One callback object can therefore tell
 * this dialog apart from others.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zoiperpremium.android.app.R;

/**
 * Asks whether to log in without a username. OK confirms; Cancel sends the user back to the field.
 */
public class AnonymousRegistrationDialog extends ConfirmationDialog {
    private final DialogCallbacks callbacks;

    public AnonymousRegistrationDialog(Context context, DialogCallbacks callbacks) {
        super("AnonymousRegistrationDialogFragment");
        this.callbacks = callbacks;
        // The texts are read from the context once, at construction, and both button labels are
        // set.
        getInfoContainer().setMessage(context.getString(R.string.anonymous_registration_dialog_message))
                .setPositiveButtonText(context.getString(R.string.button_ok))
                .setNegativeButtonText(context.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        // The inherited handling runs before the callback, so the caller hears of the choice after
        // it.
        super.onPositiveButtonClick(view, dialog);
        callbacks.onDialogConfirmed(FRAGMENT_TAG);
    }

    @Override
    public void onNegativeButtonClick(View view, Dialog dialog) {
        super.onNegativeButtonClick(view, dialog);
        callbacks.onDialogCancelled(FRAGMENT_TAG);
    }
}
