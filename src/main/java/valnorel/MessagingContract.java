/*
 * Defines the messaging schema and the helpers that read and write it. ConversationTable creates
 * im_conversation with three triggers that keep the matching im_thread row's snippet, read flag,
 * date and counters in step with message inserts, deletes and updates. ThreadTable creates
 * im_thread and finds or creates a thread id per recipient by querying the database from
 * AppDatabase directly, while the message helpers go through a ContentResolver and the content
 * URIs. ErrorTable creates im_error with one seeded row.
 */
package valnorel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.valnorel.android.context.database.ValnorelContentProvider;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

import java.util.HashSet;
import java.util.Set;

public final class MessagingContract {

    private MessagingContract() {
    }

    /**
     * _ID comes from BaseColumns and the message columns from MessageContract. Every URI hangs off
     * the provider's content URI, e.g. CONVERSATIONS_URI ends in /conversations and QUEUED_URI in
     * /conversations/queued.
     */
    public static final class ConversationTable implements BaseColumns, MessageContract {

        public static final Uri CONVERSATIONS_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "conversations");
        public static final Uri QUEUED_URI = Uri.withAppendedPath(CONVERSATIONS_URI, "queued");
        public static final Uri DRAFT_URI = Uri.withAppendedPath(CONVERSATIONS_URI, "draft");
        public static final Uri UNDELIVERED_URI = Uri.withAppendedPath(CONVERSATIONS_URI, "undelivered");
        public static final Uri SEARCH_URI = Uri.withAppendedPath(CONVERSATIONS_URI, "search");

        private ConversationTable() {

        }

        /**
         * The table uses IF NOT EXISTS but the triggers do not, so a second call on the same
         * database throws at the first CREATE TRIGGER. To rebuild only the triggers, use
         * dropTriggers and then createTriggers.
         */
        public static void createTable(SQLiteDatabase database) {
            final String createConversationTable = "CREATE TABLE IF NOT EXISTS im_conversation ( "
                    + _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + IM_MESSAGE_TYPE_COLUMN + " INTEGER NOT NULL,"
                    + IM_THREAD_ID_COLUMN + " INTEGER NOT NULL,"
                    + IM_ADDRESS_COLUMN + " VARCHAR(256) NOT NULL,"
                    + IM_MESSAGE_DATE_COLUMN + " INTEGER NOT NULL,"
                    + IM_MESSAGE_SENT_COLUMN + " INTEGER,"
                    + IM_MESSAGE_READ_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + IM_MESSAGE_SEEN_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + IM_MESSAGE_STATUS_COLUMN + " INTEGER NOT NULL,"
                    + IM_MESSAGE_BODY_COLUMN + " TEXT NOT NULL,"
                    + IM_MESSAGE_ERROR_CODE_COLUMN + " INTEGER,"
                    + IM_MESSAGE_SNIPPET + " TEXT NOT NULL );";
            database.execSQL(createConversationTable);

            // After each insert, copies the new message's snippet, read flag and date onto the
            // thread whose _id equals its thread_id, and adds one to both message_count and
            // missed_message_count. A thread_id with no thread row changes nothing.
            final String createConversationTrigger = "CREATE TRIGGER im_conversation_insert_tgr AFTER INSERT ON im_conversation BEGIN UPDATE im_thread SET " +
                    IM_MESSAGE_SNIPPET + " = new." + IM_MESSAGE_SNIPPET + "," +
                    IM_MESSAGE_READ_COLUMN + " = new." + IM_MESSAGE_READ_COLUMN + "," +
                    IM_MESSAGE_DATE_COLUMN + " = new." + IM_MESSAGE_DATE_COLUMN + "," +
                    ThreadContract.IM_MESSAGE_COUNT_COLUMN + " = " + ThreadContract.IM_MESSAGE_COUNT_COLUMN + "+1," +
                    ThreadContract.IM_MISSED_MESSAGE_COUNT_COLUMN + " = " + ThreadContract.IM_MISSED_MESSAGE_COUNT_COLUMN + "+1 WHERE " +
                    _ID + " = new." + IM_THREAD_ID_COLUMN + "; END;";
            database.execSQL(createConversationTrigger);

            // After a delete, the thread takes the snippet and date of its remaining message with
            // the highest _id. With no message left, the snippet subquery gives NULL, which
            // im_thread.snippet allows, while COALESCE turns the date into 0 because
            // im_thread.date is NOT NULL. Both counters drop by one, e.g. 3 and 2 become 2 and 1.
            final String deleteConversationTrigger = "CREATE TRIGGER im_conversation_delete_tgr AFTER DELETE ON im_conversation BEGIN UPDATE im_thread SET " +
                    IM_MESSAGE_SNIPPET + " = (SELECT " + IM_MESSAGE_SNIPPET + " FROM im_conversation WHERE " + IM_THREAD_ID_COLUMN + " = old." + IM_THREAD_ID_COLUMN + " ORDER BY " + _ID + " DESC LIMIT 1)," +
                    IM_MESSAGE_DATE_COLUMN + " = COALESCE((SELECT " + IM_MESSAGE_DATE_COLUMN + " FROM im_conversation WHERE " + IM_THREAD_ID_COLUMN + " = old." + IM_THREAD_ID_COLUMN + " ORDER BY " + _ID + " DESC LIMIT 1), 0)," +
                    ThreadContract.IM_MESSAGE_COUNT_COLUMN + " = " + ThreadContract.IM_MESSAGE_COUNT_COLUMN + "-1," +
                    ThreadContract.IM_MISSED_MESSAGE_COUNT_COLUMN + " = " + ThreadContract.IM_MISSED_MESSAGE_COUNT_COLUMN + "-1 WHERE " +
                    _ID + " = old." + IM_THREAD_ID_COLUMN + "; END;";
            database.execSQL(deleteConversationTrigger);

            // Any update to a message, whatever column changed, copies its new read value onto the
            // thread named by its old thread_id. The thread therefore shows the read flag of the
            // last message updated, and every moveMessageToFolder call also rewrites it.
            final String updateConversationTrigger = "CREATE TRIGGER im_conversation_update_tgr AFTER UPDATE ON im_conversation BEGIN UPDATE im_thread SET " +
                    IM_MESSAGE_READ_COLUMN + " = new." + IM_MESSAGE_READ_COLUMN + " WHERE " +
                    _ID + " = old." + IM_THREAD_ID_COLUMN + "; END;";
            database.execSQL(updateConversationTrigger);
        }

        /**
         * None of the DROP TRIGGER statements has IF EXISTS, so all three triggers must exist or
         * execSQL throws. Call this before createTriggers, whose CREATE TRIGGER statements fail
         * while the triggers are still there.
         */
        public static void dropTriggers(SQLiteDatabase db) {
            db.execSQL("DROP TRIGGER im_conversation_insert_tgr");
            db.execSQL("DROP TRIGGER im_conversation_delete_tgr");
            db.execSQL("DROP TRIGGER im_conversation_update_tgr");
        }

        /**
         * Builds the same three triggers with the same SQL as createTable, so a change to one copy
         * has to be made in the other too.
         */
        public static void createTriggers(SQLiteDatabase db) {
            final String createConversationTrigger = "CREATE TRIGGER im_conversation_insert_tgr AFTER INSERT ON im_conversation BEGIN UPDATE im_thread SET " +
                    IM_MESSAGE_SNIPPET + " = new." + IM_MESSAGE_SNIPPET + "," +
                    IM_MESSAGE_READ_COLUMN + " = new." + IM_MESSAGE_READ_COLUMN + "," +
                    IM_MESSAGE_DATE_COLUMN + " = new." + IM_MESSAGE_DATE_COLUMN + "," +
                    ThreadContract.IM_MESSAGE_COUNT_COLUMN + " = " + ThreadContract.IM_MESSAGE_COUNT_COLUMN + "+1," +
                    ThreadContract.IM_MISSED_MESSAGE_COUNT_COLUMN + " = " + ThreadContract.IM_MISSED_MESSAGE_COUNT_COLUMN + "+1 WHERE " +
                    _ID + " = new." + IM_THREAD_ID_COLUMN + "; END;";
            db.execSQL(createConversationTrigger);

            final String deleteConversationTrigger = "CREATE TRIGGER im_conversation_delete_tgr AFTER DELETE ON im_conversation BEGIN UPDATE im_thread SET " +
                    IM_MESSAGE_SNIPPET + " = (SELECT " + IM_MESSAGE_SNIPPET + " FROM im_conversation WHERE " + IM_THREAD_ID_COLUMN + " = old." + IM_THREAD_ID_COLUMN + " ORDER BY " + _ID + " DESC LIMIT 1)," +
                    IM_MESSAGE_DATE_COLUMN + " = COALESCE((SELECT " + IM_MESSAGE_DATE_COLUMN + " FROM im_conversation WHERE " + IM_THREAD_ID_COLUMN + " = old." + IM_THREAD_ID_COLUMN + " ORDER BY " + _ID + " DESC LIMIT 1), 0)," +
                    ThreadContract.IM_MESSAGE_COUNT_COLUMN + " = " + ThreadContract.IM_MESSAGE_COUNT_COLUMN + "-1," +
                    ThreadContract.IM_MISSED_MESSAGE_COUNT_COLUMN + " = " + ThreadContract.IM_MISSED_MESSAGE_COUNT_COLUMN + "-1 WHERE " +
                    _ID + " = old." + IM_THREAD_ID_COLUMN + "; END;";
            db.execSQL(deleteConversationTrigger);

            final String updateConversationTrigger = "CREATE TRIGGER im_conversation_update_tgr AFTER UPDATE ON im_conversation BEGIN UPDATE im_thread SET " +
                    IM_MESSAGE_READ_COLUMN + " = new." + IM_MESSAGE_READ_COLUMN + " WHERE " +
                    _ID + " = old." + IM_THREAD_ID_COLUMN + "; END;";
            db.execSQL(updateConversationTrigger);
        }

        /**
         * InboxTable, OutboxTable and DraftTable only add a URI below CONVERSATIONS_URI.
         * DraftTable.DRAFT_URI and ConversationTable.DRAFT_URI build the same /conversations/draft
         * path.
         */
        public static final class InboxTable implements BaseColumns, MessageContract {

            public static final Uri INBOX_URI = Uri.withAppendedPath(ConversationTable.CONVERSATIONS_URI, "inbox");

        }

        public static final class OutboxTable implements BaseColumns, MessageContract {

            public static final Uri OUTBOX_URI = Uri.withAppendedPath(ConversationTable.CONVERSATIONS_URI, "outbox");

        }

        public static final class DraftTable implements BaseColumns, MessageContract {

            public static final Uri DRAFT_URI = Uri.withAppendedPath(ConversationTable.CONVERSATIONS_URI, "draft");

        }

        public static final class ConversationPlaceholder {
        }

        /**
         * Inserts one message through the resolver and returns whatever insert returns. The type
         * column is not set here. A null date is left out instead of being stored as NULL. A
         * thread id of -1 leaves thread_id out.
         */
        public static Uri addMessageToUri(final ContentResolver resolver,
                                          final Uri uri, final String address, final String body,
                                          final Long date, final boolean read, long threadId) {
            // Type is never set here, and date and thread_id can be left out, yet all three are
            // NOT NULL in im_conversation. Such a row is stored only if they are filled in before
            // it reaches the table.
            final ContentValues values = new ContentValues(7);

            values.put(IM_ADDRESS_COLUMN, address);
            if (date != null) {
                values.put(IM_MESSAGE_DATE_COLUMN, date);
            }
            values.put(IM_MESSAGE_READ_COLUMN, read ? 1 : 0);
            values.put(IM_MESSAGE_SEEN_COLUMN, 1);
            values.put(IM_MESSAGE_BODY_COLUMN, body);
            // The snippet is the body cut to 45 characters. A null body fails here in
            // truncateSnippet, before anything is inserted.
            values.put(IM_MESSAGE_SNIPPET, truncateSnippet(body));
            values.put(IM_MESSAGE_STATUS_COLUMN, 32);
            if (threadId != -1) {
                values.put(IM_THREAD_ID_COLUMN, threadId);
            }
            if (DebugFlags.isLoggingEnabled()) {
                Logger.log("Messaging", " - addMessageToUri : values=" + values);
            }
            return resolver.insert(uri, values);
        }

        /**
         * Keeps at most the first 45 chars: a 60-character message becomes its first 45, and a
         * 45-character one is returned as is. msg must not be null, since length() is called on
         * it.
         */
        public static String truncateSnippet(String msg) {
            if (msg.length() > 45) {
                msg = msg.substring(0, 45);
            }
            return msg;
        }

        /**
         * Sets the message's type to folder and stores error, along with a read change for some
         * folders. It returns false without touching the database when uri is null or folder is
         * outside 1 to 6. Otherwise it returns true only when the update hits exactly one row, so
         * a URI matching no rows, or several rows that were all changed, reports false.
         */
        public static boolean moveMessageToFolder(Context context, Uri uri, int folder, int error) {
            if (DebugFlags.isVerboseLoggingEnabled()) {
                Logger.log("Messaging", "moveMessageToFolder " + uri + " folder=" + folder + " error=" + error);
            }
            if (null == uri) {
                return false;
            }

            final ContentResolver resolver = context.getContentResolver();

            boolean markAsUnread = false;
            boolean markAsRead = false;
            // Folders 1 and 3 keep the read flag, 2 and 4 are marked read, 5 and 6 unread.
            switch (folder) {
                case 1:
                case 3:
                    break;

                case 2:
                case 4:
                    markAsRead = true;
                    break;

                case 5:
                case 6:
                    markAsUnread = true;
                    break;

                default:
                    return false;
            }

            final ContentValues values = new ContentValues(3);

            values.put(IM_MESSAGE_TYPE_COLUMN, folder);
            if (markAsUnread) {
                values.put(IM_MESSAGE_READ_COLUMN, 0);
            } else if (markAsRead) {
                values.put(IM_MESSAGE_READ_COLUMN, 1);
            }

            // error is written on every move, so a move replaces any earlier error code.
            values.put(IM_MESSAGE_ERROR_CODE_COLUMN, error);

            final int rows = resolver.update(uri, values, null, null);
            return (1 == rows);
        }

        /**
         * Treats 2, 4, 5 and 6 as outgoing; these are the folder numbers that moveMessageToFolder
         * marks read or unread. 1, 3 and any other value give false.
         */
        public static boolean isOutgoingFolder(int status) {
            return status == 5
                    || status == 4
                    || status == 2
                    || status == 6;
        }

    }

    /**
     * Holds the im_thread schema and the thread lookup. The lookup reads and writes the database
     * from AppDatabase directly instead of going through THREADS_URI.
     */
    public static final class ThreadTable implements ThreadContract {

        public static final Uri THREADS_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "threads");
        public static final Uri OBSOLETE_URI = Uri.withAppendedPath(THREADS_URI, "obsolete");
        /**
         * getOrCreateThreadIdForRecipients reads the thread id with getLong(0), so _ID must stay
         * the first column here.
         */
        private static final String[] THREAD_PROJECTION = {_ID, IM_ACCOUNT_ID_COLUMN,
                IM_LAST_USER_ID_COLUMN, IM_CONTACT_ID_COLUMN};

        private ThreadTable() {

        }

        /**
         * Each thread stores one recipient string, and the lookup below matches it exactly, so two
         * spellings of one address give two threads. message_count and missed_message_count start
         * at 0 and are moved by the im_conversation triggers.
         */
        public static void createTable(SQLiteDatabase database) {
            final String createThreadsTable = "CREATE TABLE IF NOT EXISTS im_thread ( "
                    + _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + IM_DATE_COLUMN + " INTEGER NOT NULL,"
                    + IM_RECIPIENT_COLUMN + " VARCHAR(256) NOT NULL,"
                    + IM_MESSAGE_COUNT_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + IM_MISSED_MESSAGE_COUNT_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + IM_READ_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + IM_SNIPPET_COLUMN + " TEXT,"
                    + IM_ACCOUNT_ID_COLUMN + " INTEGER NOT NULL,"
                    + IM_LAST_USER_ID_COLUMN + " INTEGER NOT NULL,"
                    + IM_CONTACT_ID_COLUMN + " INTEGER NOT NULL );";
            database.execSQL(createThreadsTable);
        }

        /**
         * Wraps one recipient in a set. A null recipient ends in the IllegalArgumentException from
         * getOrCreateThreadIdForRecipients.
         */
        public static long getOrCreateThreadId(String recipient, int accountId) {
            Set<String> recipients = new HashSet<String>();

            recipients.add(recipient);
            return getOrCreateThreadIdForRecipients(recipients, accountId);
        }

        /**
         * Queries im_thread for rows whose recipient equals the chosen one. An existing row gets
         * its account fields refreshed by ensureContactId and its id returned; otherwise
         * insertThread adds a row and the new id is returned. An empty set or a null cursor throws
         * IllegalArgumentException, and the cursor is closed on every path, including exceptions.
         */
        public static long getOrCreateThreadIdForRecipients(Set<String> recipients, int accountId) {

            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();

            // Only the last recipient of the set is used.
            String recipient = null;
            for (String r : recipients) {
                recipient = r;
            }
            if (recipient == null) {
                throw new IllegalArgumentException("No recipients to search for.");
            }

            Cursor cursor = null;
            try {
                String[] args = new String[1];
                args[0] = recipient;

                cursor = db.query(
                        "im_thread",
                        ThreadTable.THREAD_PROJECTION,
                        IM_RECIPIENT_COLUMN + " = ?",
                        args, null, null, null);
                long threadId;

                if (cursor == null) {
                    Logger.log("Messaging", "getOrCreateThreadId failed");
                    throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
                }
                // With several rows for the recipient, whichever row the query returns first wins,
                // since there is no ORDER BY.
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                    ensureContactId(threadId, recipient, accountId);

                } else {
                    threadId = insertThread(recipient, accountId);
                }
                if (DebugFlags.isLoggingEnabled()) {
                    Logger.log("Messaging", "getOrCreateThreadId threadId=" + threadId + " accountId=" + accountId + " recipient=" + recipient);
                }
                return threadId;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Refreshes the account fields of an existing thread, and only when the account is
         * registered and PollEventsService is running. It rewrites last_user_id, contact_id and
         * account_id when the account's user id differs from the stored one and is not -1. A
         * stored 0 with user 7 updates the row; a stored 7 with user 7, or any value with user -1,
         * leaves it.
         */
        public static void ensureContactId(long threadId, String recipient, int accountId) {
            long lastUserId = getLastUserId(threadId);
            Account voipContext = ValnorelApp.getInstance().sessions.getRegisteredAccount(accountId);
            if (voipContext == null) return;
            if (!PollEventsService.isRunning()) return;
            if (DebugFlags.isLoggingEnabled()) {
                Logger.log("Messaging", " - ensureContactId : lastUserId=" + lastUserId
                        + " voipContext.mUserId=" + voipContext.getUserId());
            }
            final long userId = voipContext.getUserId();
            if (lastUserId != userId && userId != -1) {
                SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
                ContentValues values = new ContentValues();
                values.put(IM_LAST_USER_ID_COLUMN, userId);
                values.put(IM_CONTACT_ID_COLUMN, getContactId(recipient, userId));
                values.put(IM_ACCOUNT_ID_COLUMN, accountId);
                // threadId is a long, so concatenating it into the where clause only ever produces
                // a number.
                db.update("im_thread", values, "_id = " + threadId, null);
                if (DebugFlags.isLoggingEnabled()) {
                    Logger.log("Messaging", "ensureContactId conV=" + values);
                }
            }
        }

        /**
         * Returns the thread's last_user_id, or 0 when the query yields no cursor or no row, so 0
         * also stands for a missing thread.
         */
        private static long getLastUserId(long id) {
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            Cursor c = db.query("im_thread", new String[]{IM_LAST_USER_ID_COLUMN}, ThreadContract._ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
            long lastUserId = 0L;
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        lastUserId = c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            return lastUserId;
        }

        /**
         * Looks up the contact for recipient under userId, using the type from config entry 1402,
         * and falls back to -1 after reporting an AccountException. The id is returned as a
         * string; the INTEGER contact_id column stores it as a number by SQLite type affinity,
         * e.g. "-1" becomes -1.
         */
        private static String getContactId(String recipient, long userId) {
            final int imType = ConfigFactory.getInstance().getInt(1402);
            long resultContactId;
            try {
                resultContactId = ContactStore.getInstance().lookupContactId(userId, recipient, imType, -1, 0);
            } catch (AccountException e) {
                PhoneUtils.reportException("Messaging", "passed id " + userId, e);
                resultContactId = -1;
            }
            if (DebugFlags.isLoggingEnabled()) {
                Logger.log("Messaging", " - getContactId : recipient=" + recipient
                        + " userId=" + userId + " resultContactId=" + resultContactId);
            }
            return String.valueOf(resultContactId);
        }

        /**
         * Inserts a thread dated now. When the account is not registered, last_user_id and
         * contact_id are -1, which a later ensureContactId replaces once a user id other than -1
         * is available. Unlike ensureContactId, this does not check PollEventsService.
         * insertOrThrow raises SQLException on failure rather than returning -1.
         */
        private static long insertThread(String recipient, int accountId) {
            SQLiteDatabase db = AppDatabase.getInstance().getDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(IM_RECIPIENT_COLUMN, recipient);
            contentValues.put(IM_DATE_COLUMN, System.currentTimeMillis());
            contentValues.put(IM_ACCOUNT_ID_COLUMN, accountId);
            Account voipContext = ValnorelApp.getInstance().sessions.getRegisteredAccount(accountId);
            long lastUserId = -1;
            String contactId = "-1";
            if (voipContext != null) {
                lastUserId = voipContext.getUserId();
                contactId = ThreadTable.getContactId(recipient, lastUserId);
            }
            contentValues.put(IM_LAST_USER_ID_COLUMN, lastUserId);
            contentValues.put(IM_CONTACT_ID_COLUMN, contactId);
            if (DebugFlags.isLoggingEnabled()) {
                Logger.log("Messaging", " - insertMessageThread : contentValues "
                        + contentValues);
            }
            return db.insertOrThrow("im_thread", null, contentValues);
        }

    }

    /**
     * The trigger SQL writes MessageContract's date, read and snippet names into im_thread.
     * Renaming any of these here without the matching MessageContract column breaks the triggers.
     */
    public interface ThreadContract extends BaseColumns {

        public static final String IM_DATE_COLUMN = "date";
        public static final String IM_RECIPIENT_COLUMN = "recipient";
        public static final String IM_MESSAGE_COUNT_COLUMN = "message_count";
        public static final String IM_MISSED_MESSAGE_COUNT_COLUMN = "missed_message_count";
        public static final String IM_READ_COLUMN = "read";
        public static final String IM_SNIPPET_COLUMN = "snippet";
        public static final String IM_ACCOUNT_ID_COLUMN = "account_id";
        public static final String IM_LAST_USER_ID_COLUMN = "last_user_id";
        public static final String IM_CONTACT_ID_COLUMN = "contact_id";
    }

    /**
     * Column names for im_conversation. This interface does not extend BaseColumns, so the table
     * classes implement BaseColumns themselves to get _ID.
     */
    public interface MessageContract {

        public static final String IM_MESSAGE_TYPE_COLUMN = "type";
        public static final String IM_THREAD_ID_COLUMN = "thread_id";
        public static final String IM_ADDRESS_COLUMN = "address";
        public static final String IM_MESSAGE_DATE_COLUMN = "date";
        public static final String IM_MESSAGE_SENT_COLUMN = "date_sent";
        public static final String IM_MESSAGE_READ_COLUMN = "read";
        public static final String IM_MESSAGE_SEEN_COLUMN = "seen";
        public static final String IM_MESSAGE_STATUS_COLUMN = "status";
        public static final String IM_MESSAGE_BODY_COLUMN = "message";
        public static final String IM_MESSAGE_ERROR_CODE_COLUMN = "error_code";
        public static final String IM_MESSAGE_SNIPPET = "snippet";

    }

    public static final class ErrorTable implements BaseColumns {

        public static final Uri ERRORS_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "errors");

        /**
         * The table uses IF NOT EXISTS but the insert is unconditional, so each call adds another
         * default row. db.insert returns -1 instead of throwing if that insert fails.
         */
        static public void createTable(SQLiteDatabase db) {
            final String createErrorTable = "CREATE TABLE IF NOT EXISTS im_error ( "
                    + _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "error_message" + " TEXT NOT NULL );";
            db.execSQL(createErrorTable);

            ContentValues contentValues = new ContentValues(1);
            contentValues.put("error_message", "Library error occured");
            db.insert("im_error", null, contentValues);
        }
    }
}
