/*
 * Asks before deleting recordings. The constructor builds a message pluralised by how many names
 * were chosen. The positive button then deletes each named file under the directory, notifies the
 * listener, and only then passes the click to the base dialog.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.io.File;
import java.util.List;

/**
 * Asks before deleting the chosen recordings; the listener hears when they are gone.
 */
public class RecordingDeleteDialog extends ActionDialog {

    public interface Listener {
        void onRecordingsChanged();
    }

    private final List<String> fileNames;
    private final File directory;
    private final Listener listener;

    public RecordingDeleteDialog(List<String> fileNames, File directory, Listener listener) {
        super("RecordingDeleteDialog");
        this.fileNames = fileNames;
        this.directory = directory;
        this.listener = listener;
        Context context = ValnorelApp.getContext();
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so three names give the plural text containing 3.
        getInfoContainer().setMessage(context.getResources().getQuantityString(
                        R.plurals.delete_recordings_question, fileNames.size(), fileNames.size()))
                .setPositiveButtonText(context.getString(R.string.recordings_menu_delete));
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        for (String name : fileNames) {
            File file = new File(directory, name);
            // A file that fails to delete is only logged; the loop continues and the listener is
            // still notified.
            if (!file.delete()) {
                Logger.error("RecordingDeleteDialog", "not deleted: " + file);
            }
        }
        listener.onRecordingsChanged();
        super.onPositiveButtonClick(view, dialog);
    }
}
