/*
 * Wraps an ActionDialog with OK and Cancel buttons and reports the user's choice to a
 * FloatingListener: OK passes true and Cancel passes false.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zoiperpremium.android.app.R;

/**
 * Asks whether a ringing conference is to be shown in a floating window, and hands on the answer.
 */
public class ConferenceFloatingDialog extends ActionDialog {

    public interface FloatingListener {
        void onFloatingChanged(boolean isFloating);
    }

    /**
     * Must be non-null, because both button handlers call it without a check.
     */
    private final FloatingListener listener;

    public ConferenceFloatingDialog(Context context, FloatingListener listener) {
        super("TransferDialog");
        this.listener = listener;
        getInfoContainer().setMessage(context.getString(R.string.conference_floating_question))
                .setPositiveButtonText(context.getString(R.string.button_ok))
                .setNegativeButtonText(context.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        // The listener is notified before the superclass handling of the click runs, so it sees
        // the answer whatever that handling then does.
        listener.onFloatingChanged(true);
        super.onPositiveButtonClick(view, dialog);
    }

    @Override
    public void onNegativeButtonClick(View view, Dialog dialog) {
        listener.onFloatingChanged(false);
        super.onNegativeButtonClick(view, dialog);
    }
}
