/*
 * A confirmation dialog tagged "MessageDialogFragment" whose text is resolved from a string
 * resource when it is built. Its positive button first runs the base handling and then asks the
 * listener to refocus the hostname field.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;

/**
 * A message about the hostname field; OK sends the user back to the field.
 */
public class MessageDialogFragment extends ConfirmationDialog {
    private final Listener listener;

    public MessageDialogFragment(Context context, Listener listener, @StringRes int message) {
        super("MessageDialogFragment");
        this.listener = listener;
        getInfoContainer().setMessage(context.getString(message));
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        super.onPositiveButtonClick(view, dialog);
        listener.focusHostnameAndShowKeyboard();
    }

    public interface Listener {
        void focusHostnameAndShowKeyboard();
    }
}
