package valnorel;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zoiperpremium.android.app.R;

/**
 * A dialog built from a DialogConfig, or from a layout bound in bindViews. It is a plain object, so
 * callers may subclass it anonymously; show() hands it to a Host fragment that draws it and passes
 * the button clicks back. A dialog with no button text gets an OK button.
 */
public abstract class ActionDialog {
    protected String FRAGMENT_TAG;
    private DialogConfig infoContainer = new DialogConfig();
    private boolean cancelable = true;

    protected ActionDialog(String tag) {
        FRAGMENT_TAG = tag;
    }

    public DialogConfig getInfoContainer() {
        return infoContainer;
    }

    public void setConfig(DialogConfig config) {
        infoContainer = config;
    }

    /**
     * The texts shown; read when the dialog is drawn.
     */
    public DialogConfig createDialogConfig() {
        return infoContainer;
    }

    /**
     * A layout shown as the dialog's content, or 0 for none.
     */
    public int getLayoutResId() {
        return 0;
    }

    /**
     * Fills the views of getLayoutResId's layout.
     */
    public void bindViews(View view) {
    }

    public void onPositiveButtonClick(View view, Dialog dialog) {
        dialog.dismiss();
    }

    public void onNegativeButtonClick(View view, Dialog dialog) {
        dialog.dismiss();
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show(FragmentManager fragmentManager) {
        Host host = new Host();
        host.owner = this;
        host.setCancelable(cancelable);
        host.show(fragmentManager, FRAGMENT_TAG);
    }

    public static class Host extends AppCompatDialogFragment {
        private ActionDialog owner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restored without its dialog object (the activity was recreated): nothing to show.
            if (owner == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogConfig config = owner.createDialogConfig();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(config.getTitle())
                    .setMessage(config.getMessage());

            int layoutResId = owner.getLayoutResId();
            if (layoutResId != 0) {
                View view = LayoutInflater.from(builder.getContext()).inflate(layoutResId, null);
                owner.bindViews(view);
                builder.setView(view);
            }

            String positive = config.getPositiveButtonText();
            String negative = config.getNegativeButtonText();
            if (positive == null && negative == null) {
                positive = getString(R.string.button_ok);
            }
            if (positive != null) {
                builder.setPositiveButton(positive, (dialog, which) -> owner.onPositiveButtonClick(
                        ((AlertDialog) dialog).getButton(which), (Dialog) dialog));
            }
            if (negative != null) {
                builder.setNegativeButton(negative, (dialog, which) -> owner.onNegativeButtonClick(
                        ((AlertDialog) dialog).getButton(which), (Dialog) dialog));
            }
            return builder.create();
        }
    }
}
