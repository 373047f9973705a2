package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * The far end of a call asks to transfer it.
 */
public class TransferRequestDialog extends ActionDialog {
    public TransferRequestDialog(CallSession call, Context context) {
        super("CallTransferRequestDialogFragment");
        getInfoContainer().setMessage(context.getString(R.string.transfer_requested,
                call.getTransferRequest().getTarget()));
    }
}
