package valnorel;

import android.app.Dialog;
import android.view.View;

/**
 * Asks before leaving a screen without saving: the positive button leaves it, the changes dropped.
 */
public class DiscardChangesDialog extends ActionDialog {

    public DiscardChangesDialog() {
        super("DiscardChangesDialog");
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        dialog.dismiss();
        dialog.getOwnerActivity().finish();
    }
}
