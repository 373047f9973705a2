/*
 * Shows a fixed Yes/No warning and forwards the choice to the SrtpWarningListener. The dialog only
 * relays the choice; changing the transport or SRTP setting is left to the listener.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.zoiperpremium.android.app.R;

/**
 * Warns that SRTP without TLS sends its keys in clear: Yes switches the transport to TLS, No turns
 * SRTP off again.
 */
public class SrtpWarningDialog extends ConfirmationDialog {

    public interface SrtpWarningListener {
        void onTlsConfirmed(Dialog dialog);

        void onSrtpDialogCancelled(Dialog dialog);
    }

    private final SrtpWarningListener listener;

    public SrtpWarningDialog(Activity activity, SrtpWarningListener listener) {
        super("SrtpWarningDialog");
        this.listener = listener;
        // The dialog cannot be cancelled, so back or an outside tap cannot close it; it closes
        // only after one of the two answers reaches the listener.
        setCancelable(false);
        getInfoContainer()
                .setTitle(activity.getString(R.string.warning_dialog_title))
                .setMessage(activity.getString(R.string.srtp_warning_message))
                .setPositiveButtonText(activity.getString(R.string.yes))
                .setNegativeButtonText(activity.getString(R.string.no));
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        listener.onTlsConfirmed(dialog);
    }

    @Override
    public void onNegativeButtonClick(View view, Dialog dialog) {
        listener.onSrtpDialogCancelled(dialog);
    }
}
