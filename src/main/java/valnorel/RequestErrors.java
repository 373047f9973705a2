/*
 * `isHandledError` picks the messages this class answers, and `handleError` shows a dialog that
 * cannot be cancelled. Its retry button sends the same request again, and its cancel button
 * finishes the activity.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.zoiperpremium.android.app.R;

/**
 * Request errors the app answers itself: an unreachable server is offered a retry.
 */
public class RequestErrors {
    static final String NETWORK = "NETWORK";

    public static boolean isHandledError(String message) {
        // This is a prefix check: "NETWORK: connection refused" matches, while "timeout: …" or
        // "404: …" do not, and null never does.
        return message != null && message.startsWith(NETWORK);
    }

    public static void handleError(Activity activity, String message, ServerRequest request) {
        Logger.log("RequestErrors", message);
        ConfirmationDialog dialog = new ConfirmationDialog("RequestErrorDialog") {
            @Override
            public void onPositiveButtonClick(View view, Dialog dialog) {
                // The base click handling runs first, then the same request is sent again, and its
                // outcome reaches that request's listener once more.
                super.onPositiveButtonClick(view, dialog);
                request.send();
            }

            @Override
            public void onNegativeButtonClick(View view, Dialog dialog) {
                super.onNegativeButtonClick(view, dialog);
                activity.finish();
            }
        };
        dialog.getInfoContainer().setMessage(activity.getString(R.string.request_error_server_unreachable))
                .setPositiveButtonText(activity.getString(R.string.request_error_retry))
                .setNegativeButtonText(activity.getString(R.string.button_cancel));
        // Back and outside taps cannot dismiss the dialog, so the user must choose retry or
        // cancel.
        dialog.setCancelable(false);
        dialog.show(AccountsHelper.toAppCompatActivity(activity).getSupportFragmentManager());
    }
}
