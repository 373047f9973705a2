package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * Shows the short authentication string of a ZRTP-secured call, to be compared with the far end.
 */
public class ZrtpConfirmDialog extends ActionDialog {
    public ZrtpConfirmDialog(CallSession call, Context context, String sas) {
        super("ZrtpConfirmDialog");
        getInfoContainer().setTitle(context.getString(R.string.zrtp_confirm_title))
                .setMessage(context.getString(R.string.zrtp_confirm_message, sas, call.getRemoteNumber()));
    }
}
