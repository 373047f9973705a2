package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * Tells that creating an account needs a network connection.
 */
public class NoConnectionDialog extends ConfirmationDialog {

    public NoConnectionDialog(Context context) {
        super("NoConnectionDialog");
        getInfoContainer().setMessage(context.getString(R.string.no_connection_dialog_message));
    }
}
