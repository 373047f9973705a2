package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * Asks whether TLS signalling should use rport; the caller acts on Yes and No.
 */
public class TwoChoiceDialog extends ConfirmationDialog {

    public TwoChoiceDialog(Context context) {
        super("TwoChoiceDialog");
        getInfoContainer()
                .setTitle(context.getString(R.string.warning_dialog_title))
                .setMessage(context.getString(R.string.tls_rport_warning_message))
                .setPositiveButtonText(context.getString(R.string.yes))
                .setNegativeButtonText(context.getString(R.string.no));
    }
}
