package valnorel;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The received messages; the unread badge reads their ids (column 0).
 */
public final class MessageQuery {

    public static final Uri URI = MessagingContract.ConversationTable.InboxTable.INBOX_URI;
    public static final String[] PROJECTION = {BaseColumns._ID};

    private MessageQuery() {
    }
}
