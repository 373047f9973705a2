package valnorel;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The message threads, looked up by recipient; column 0 is the thread id.
 */
public final class RecipientQuery {

    public static final Uri URI = Uri.withAppendedPath(MessagingContract.ThreadTable.THREADS_URI, "simple");
    public static final String[] PROJECTION = {BaseColumns._ID};

    private RecipientQuery() {
    }
}
