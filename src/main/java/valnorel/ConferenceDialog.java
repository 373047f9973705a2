package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * Tells that a conference call is ringing.
 */
public class ConferenceDialog extends ActionDialog {
    public ConferenceDialog(Context context) {
        super("ConferenceDialog");
        getInfoContainer().setMessage(context.getString(R.string.conference_ringing));
    }
}
