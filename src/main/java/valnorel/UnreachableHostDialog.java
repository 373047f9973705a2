/*
 * Shows the unreachable-host message and passes each button press on to the Listener. It calls the
 * base class handler first, then the matching Listener method.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zoiperpremium.android.app.R;

/**
 * Tells that the host could not be reached; Continue goes on to the next page anyway, Cancel goes
 * back to the field.
 */
public class UnreachableHostDialog extends ConfirmationDialog {
    private final Listener listener;

    public UnreachableHostDialog(Context context, Listener listener) {
        super("UnreachableHostDialog");
        // The listener is called on every button press without a null check, so it must not be
        // null.
        this.listener = listener;
        getInfoContainer().setMessage(context.getString(R.string.hostname_unreachable_dialog_message))
                .setPositiveButtonText(context.getString(R.string.hostname_unreachable_continue))
                .setNegativeButtonText(context.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        // The base handling runs before the next page is requested.
        super.onPositiveButtonClick(view, dialog);
        listener.onNextRequested();
    }

    @Override
    public void onNegativeButtonClick(View view, Dialog dialog) {
        super.onNegativeButtonClick(view, dialog);
        // After the base handling, focus goes back to the host name field.
        listener.focusHostnameField();
    }

    public interface Listener {
        void onNextRequested();

        void focusHostnameField();
    }
}
