/*
 * Confirmation dialog that, on Yes, deletes each file directly inside the debug log folder and
 * then lets the base class handle the click.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.zoiperpremium.android.app.R;

import java.io.File;

/**
 * Asks before deleting the debug log files.
 */
public class DeleteLogDialog extends ConfirmationDialog {

    public DeleteLogDialog(Activity activity) {
        super("LogSenderDialog");
        getInfoContainer().setMessage(activity.getString(R.string.clear_devug_log_msg))
                .setPositiveButtonText(activity.getString(R.string.yes))
                .setNegativeButtonText(activity.getString(R.string.plain_no));
    }

    @Override
    public void onPositiveButtonClick(View view, Dialog dialog) {
        // listFiles returns null when the path is missing or is not a folder, which is why the
        // null check is needed. Folders inside it are not descended into.
        File[] files = new File(StoragePathsKt.getStoragePaths().getLogPath()).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        super.onPositiveButtonClick(view, dialog);
    }
}
