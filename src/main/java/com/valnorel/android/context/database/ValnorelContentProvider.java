/*
 * Routes content URIs to tables in the app database: message threads, conversations and errors,
 * the call log, call and network statistics, accounts and number prefixes. Each operation gets the
 * writable database from AppDatabase and matches the URI to an integer code. It then narrows the
 * caller's selection, either by an id taken from the last path segment or by a fixed type filter.
 * Writes to conversations notify the threads/simple URI and, when a thread is known, the
 * conversations/<threadId> URI; the queries for those two URIs register them as cursor
 * notification URIs.
 */
package com.valnorel.android.context.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import valnorel.AppDatabase;
import valnorel.CallLogContract;
import valnorel.DebugFlags;
import valnorel.Logger;
import valnorel.MessagingContract;
import valnorel.PushConfigTable;

/**
 * Single provider over the messaging, call log and statistics tables. Every call opens the
 * database through AppDatabase. URIs that match nothing are ignored: query and insert return
 * null, delete and update return 0.
 */
public class ValnorelContentProvider extends ContentProvider {
	
    /**
     * Base URI; its authority is the same one every matcher entry below uses.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zoiperpremium.android.app.provider");    
    
    /**
     * Single-column projection used by the draft existence check and by queryThreadId.
     */
    private static final String[] THREAD_ID_PROJECTION = { "thread_id" };
    
    /**
     * Maps each path to an integer code. In a pattern, # matches digits only, so literal paths
     * such as conversations/draft and conversations/inbox are never taken for conversations/#.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "threads/simple", 1);

        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/draft", 2);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations", 3);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/#", 4);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/inbox", 5);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/undelivered", 6);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/msgId/#", 7);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/queued", 8);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/outbox", 9);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "threads/#", 10);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/draft/#", 11);

        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "threads/obsolete", 12);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "threads", 13);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "errors", 14);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "errors/#", 15);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "conversations/search", 16);

        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "call_statistics", 17);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "account", 18);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "network_statistics", 19);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "remote_network_statistics", 23);
        
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "call_log", 20);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "call_log/limit/#", 21);
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "call_log/#", 22);
        
        URI_MATCHER.addURI("com.zoiperpremium.android.app.provider", "number_prefix", 24);
    }

    /**
     * Creates the messaging, call log, call statistics, remote statistics and push config tables,
     * for the app database's onCreate.
     */
    public static void createTables(SQLiteDatabase db) {
        // Creates the messaging tables first, then the call log, the two statistics tables and
        // finally push config.
        MessagingContract.ThreadTable.createTable(db);
        MessagingContract.ConversationTable.createTable(db);
        MessagingContract.ErrorTable.createTable(db);
        CallLogContract.createTable(db);
        // IF NOT EXISTS leaves an existing table as it is. AUTOINCREMENT makes SQLite assign ids
        // that are not reused, including when insert passes a null id.
        db.execSQL("CREATE TABLE IF NOT EXISTS call_statistics_table ("
                + " call_statistics_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "local_call_log_id INTEGER,"
                + "native_dialer_id INTEGER );");
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_network_statistics ("
                + " remote_network_statistic_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "native_dialer_id INTEGER,"
                + "local_call_log_id INTEGER,"
                + "media_type INTEGER,"
                + "timestamp INTEGER,"
                + "remote_q_value INTEGER,"
                + "burst_density INTEGER );");
        PushConfigTable.createTable(db);
    }

    /**
     * Returns true without opening the database; each operation opens it on demand through
     * AppDatabase.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The writable database is used even for reads.
        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();

        int match = URI_MATCHER.match(uri);
        if(DebugFlags.isEnabled()){Logger.d("ValnorelContentProvider", " - query : uri=" + uri + " path=" + uri.getPath() + " match=" + match);}
        Cursor cursor = null;

        switch (match) {
        // Only this case and conversations/# set a notification URI on the cursor, so only their
        // cursors are told when notifyChange fires for those URIs.
        case 1: // threads/simple
            cursor = db.query("im_thread", projection, selection, selectionArgs, null, null, sortOrder);
            
            Context c = this.getContext();
            if (c != null) {
            cursor.setNotificationUri(this.getContext().getContentResolver(),uri);
            }
            break;

        case 2: // conversations/draft
            // appendFilter puts the fixed filter first. For example, selection "read=0" becomes
            // "type=3 AND read=0", and a null or empty selection becomes "type=3" alone.
            selection = appendFilter("type=3", selection);
            cursor = db.query("im_conversation", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        
        case 3: // conversations
            cursor = db.query("im_conversation", projection, selection, selectionArgs, null, null, sortOrder);
			break;

        case 4: // conversations/#
            // buildSelection takes the id from the last segment. For example, conversations/42
            // with selection "read=0" gives "thread_id = 42 AND read=0".
            selection = buildSelection(uri, "thread_id", selection);
            cursor = db.query("im_conversation", projection, selection, selectionArgs, null, null, sortOrder);
            
            c = this.getContext();
            if (c != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            break;
            
        case 5: // conversations/inbox
            selection = appendFilter("type=1", selection);
            cursor = db.query("im_conversation", projection, selection, selectionArgs, null, null, sortOrder);
            break;
            
        case 6: // conversations/undelivered
            // The brackets keep the OR a single term when a caller selection is appended.
            selection = appendFilter("(type=5 OR type=6)", selection);
            cursor = db.query("im_conversation", projection, selection, selectionArgs, null, null, sortOrder);
            break;
            
        case 7: // conversations/msgId/#
            // Here # is the message row id, not a thread id.
            selection = buildSelection(uri, "_id", selection);
            cursor = db.query("im_conversation", projection, selection, selectionArgs, null, null, sortOrder);
            break;
            
        case 8: // conversations/queued
            selection = appendFilter("type=6", selection);
            cursor = db.query("im_conversation", projection, selection, selectionArgs, null, null, sortOrder);
            break;
            
        case 10: // threads/#
            selection = buildSelection(uri, "_id", selection);
        	cursor = db.query("im_thread", projection, selection, selectionArgs, null, null, sortOrder);
        	break;

        case 15: // errors/#
            selection = buildSelection(uri, "_id", selection);
            cursor = db.query("im_error", projection, selection, selectionArgs, null, null, sortOrder);
            break;
            
        case 16: // conversations/search
            // The caller's projection, selection, arguments and sort order are all ignored. The
            // pattern comes from the "pattern" query parameter and is bound as arguments, wrapped
            // as contains, starts-with and ends-with LIKE patterns. Results are ordered by thread
            // ascending, newest first within each thread.
            String pattern = uri.getQueryParameter("pattern");

            String[] searchProjection = { "thread_id", "address", "message", "_id" };

            selection = "message LIKE ? OR message LIKE ? OR message LIKE ?";
            String[] searchArgs = { "%" + pattern + "%", pattern + "%", "%" + pattern };
            cursor = db.query("im_conversation", searchProjection, selection, searchArgs, null, null,
                    "thread_id ASC, date DESC");

            break;
            
        case 17: // call_statistics
            cursor = db.query("call_statistics_table", projection, selection, selectionArgs, null, null, sortOrder);
            break;
            
        case 18: // account
            cursor = db.query("account", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        
        case 19: // network_statistics
            cursor = db.query("network_statistic_table", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        
        case 23: // remote_network_statistics
            cursor = db.query("remote_network_statistics", projection, selection, selectionArgs, null, null, sortOrder);
            break;
            
        case 20: // call_log
            cursor = db.query("call_log", projection, selection, selectionArgs, null, null, sortOrder);
            break;

        case 21: // call_log/limit/#
            // The last segment becomes the LIMIT clause, so call_log/limit/50 returns at most 50
            // rows.
            cursor = db.query("call_log", projection, selection, selectionArgs, null, null, sortOrder, uri.getLastPathSegment());
            break;
        
        case 22: // call_log/#
            selection = buildSelection(uri, "_id", selection);
            cursor = db.query("call_log", projection, selection, selectionArgs, null, null, sortOrder);
            break;
            
        case 24: // number_prefix
            cursor = db.query("number_prefix", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        }

        // The result is null for codes that have no case here, including codes used only for
        // writes.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays -1 until an insert runs.
        long newId = -1;

        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        int match = URI_MATCHER.match(uri);
        Uri result = null;
        switch (match) {
        case 2: // conversations/draft
            // Through this URI a thread gets a new draft only when it has none; an existing draft
            // is updated in place instead.
            int threadId = values.getAsInteger("thread_id");
            String selection = "thread_id=" + threadId + " AND type=3";
            Cursor cursor = db.query("im_conversation", THREAD_ID_PROJECTION, selection, null, null, null, null);
            boolean exists = cursor.getCount() > 0;
            cursor.close();

            // Draft exist update.
            if (exists) {
                // On this path result stays null, and every draft row of the thread receives the
                // new values. The thread row's snippet and date are copied from the same values.
                db.update("im_conversation", values, selection, null);

                ContentValues threadValues = new ContentValues();

                threadValues.put("snippet", values.getAsString("snippet"));
                threadValues.put("date", values.getAsString("date"));

                selection = "_id=" + threadId;
                db.update("im_thread", threadValues, selection, null);
            }
            // Draft don't exist so insert it.
            else {
                // Forcing the type makes the new row match the draft selection on later inserts.
                // buildMsgIdUri throws SQLException if the insert failed and returned -1.
                values.put("type", 3);
                newId = db.insert("im_conversation", null, values);
                result = buildMsgIdUri(newId, uri);
            }

            updatingThreads();
            break;
            
        case 8: // conversations/queued
            // Forcing type 6 puts the row under the queued filter. The thread is then looked up
            // from the new row so that its conversation URI can be notified.
            values.put("type", 6);
            newId = db.insert("im_conversation", null, values);
            result = buildMsgIdUri(newId, uri);
            threadId = getThreadIdForConversation((int) newId);
            notifyConversationChanged(threadId);
            updatingThreads();
            break;
        
        case 3: // conversations
        	// Unlike the typed inserts, the row keeps whatever type the caller gave, and only the
        	// thread list is notified.
        	newId = db.insert("im_conversation", null, values);
        	result = buildMsgIdUri(newId, uri);
        	updatingThreads();
        	break;

        case 14: // errors
            // Errors are deduplicated by message text: when a row with the same text exists, its
            // id is returned and nothing is inserted.
            String errorMessage = values.getAsString("error_message");
            selection = "error_message = ?";
            cursor = db.query("im_error", new String[] { "_id" }, selection, new String[] { String.valueOf(errorMessage) }, null, null, null);

            long id = (cursor.getCount() > 0) ? getExistingErrorId(cursor) : db.insert("im_error", null, values);
            cursor.close();

            result = ContentUris.withAppendedId(MessagingContract.ErrorTable.ERRORS_URI, id);
            updatingThreads();
            break;

        case 17: // call_statistics
            // Nulling the id lets SQLite assign the key. insertOrThrow raises SQLException on
            // failure instead of returning -1. The result is the request URI plus the new id, for
            // example call_statistics/7, and no change is notified.
            values.putNull("call_statistics_id");
            newId = db.insertOrThrow("call_statistics_table", null, values);
            result = ContentUris.withAppendedId(uri, newId);
            break;
            
        case 5: // conversations/inbox
            values.put("type", 1);
            newId = db.insert("im_conversation", null, values);
            result = buildMsgIdUri(newId, uri);
            threadId = getThreadIdForConversation((int) newId);
            notifyConversationChanged(threadId);
            updatingThreads();
            break;
        
        case 20: // call_log
            // The returned URI is built from CallLogContract's URI, not from the request URI, and
            // only that row URI is notified.
            newId = db.insert("call_log", null, values);
            result = CallLogContract.CONTENT_URI.buildUpon().appendPath(String.valueOf(newId)).build();
            notifyChange(result);
            break;
        }

        // Null for codes without an insert case, and also for a draft that was updated rather than
        // inserted.
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        int match = URI_MATCHER.match(uri);
        int result = 0;
        switch (match) {
        case 4: // conversations/#
            // Deletes every conversation of the thread named in the URI.
            selection = buildSelection(uri, "thread_id", selection);
            result = db.delete("im_conversation", selection, selectionArgs);
            break;
            
        case 11: // conversations/draft/#
            // The draft filter is applied first and then the id is prepended. For example,
            // conversations/draft/7 with no selection gives "thread_id = 7 AND type=3".
            selection = buildSelection(uri, "thread_id",  appendFilter("type=3", selection));
            result = db.delete("im_conversation", selection, selectionArgs);
            break;
         	   
        case 10: // threads/#
            selection = buildSelection(uri, "_id", selection);
            result = db.delete("im_thread", selection, selectionArgs);
            // The thread id is parsed from the URI again to remove the thread's conversations. The
            // returned count adds thread rows and conversation rows together.
            result += deleteConversationsByThread(db, Integer.parseInt(uri.getLastPathSegment()));
         	break;
         	   
        case 12: // threads/obsolete
            // Threads with message_count zero or below are removed one at a time together with
            // their conversations, and each deletion adds to the total.
            Cursor c = db.query( "im_thread",
                        new String[] { "_id" },
                        "message_count<=0", null, null, null,  null);

                int size = c.getCount();
                if(size > 0) {
                    c.moveToFirst();
                    int conversationId;
                    for (int i = 0; i < size; i++) {
                        conversationId = c.getInt(0);
                        result += db.delete("im_thread", "_id=" + conversationId, null);
                        result += deleteConversationsByThread(db, conversationId);
                        c.moveToNext();
                    }
                }
                c.close();
                break;
        
        case 13: // threads
        	// Clears both tables, ignoring any selection.
        	result = db.delete("im_thread", null, null);
        	result += db.delete("im_conversation", null, null);
         	break;
         	   
        case 20: // call_log
            // Clears the whole call log; the selection and its arguments are ignored.
            result = db.delete("call_log", null, null);
            break;
        
        case 22: // call_log/#
            selection = buildSelection(uri, "_id", selection);
            result = db.delete("call_log", selection, selectionArgs);
            break;
        }

        // Any delete that removes rows notifies the request URI and the thread list, call log
        // deletes included.
        if(result > 0) {
            notifyChange(uri);
            updatingThreads();
        }

        return result;
    }
   
	@Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        int match = URI_MATCHER.match(uri);

        int result = 0;

        switch (match) {
        case 9: // conversations/outbox
            selection = appendFilter("type=4", selection);
            // The thread to notify is found by running the same selection on im_conversation
            // before the update, which may change the columns the selection filters on.
            int threadId = queryThreadId(selection, selectionArgs);
            result = db.update("im_conversation", values, selection, selectionArgs);
            notifyThreadUpdated(result, threadId);
            break;
            
        case 4: // conversations/#
            selection = buildSelection(uri, "thread_id", selection);
            result = db.update("im_conversation", values, selection, selectionArgs);
            // The thread id comes straight from the URI instead of from a lookup.
            notifyThreadUpdated(result, Integer.valueOf(uri.getLastPathSegment()));
            break;

        case 5: // conversations/inbox
            selection = appendFilter("type=1", selection);
            // Follows the same pattern as outbox: read the thread id first, then update.
            threadId = queryThreadId(selection, selectionArgs);
            result = db.update("im_conversation", values, selection, selectionArgs);
            notifyThreadUpdated(result, threadId);
            break;
        
        case 7: // conversations/msgId/#
            selection = buildSelection(uri, "_id", selection);
            threadId = queryThreadId(selection, selectionArgs);
            result = db.update("im_conversation", values, selection, selectionArgs);
            notifyThreadUpdated(result, threadId);
            break;
        
        case 20: // call_log
            // Call log updates send no notification.
            result = db.update("call_log", values, selection, selectionArgs);
            break;
        }

        return result;
    }

   
    /**
     * The thread id is passed as a bound argument.
     */
    private int deleteConversationsByThread(SQLiteDatabase db, int threadId) {
        String selection = "thread_id = ? ";
        return db.delete("im_conversation", selection, new String[] { String.valueOf(threadId) });
    }

    /**
     * Reads the first row's _id as an int and widens it to long.
     */
    private long getExistingErrorId(Cursor cursor) {
        cursor.moveToFirst();
        return cursor.getInt(0);
    }
    
    /**
     * Notifies threads/simple, the URI that the threads/simple query registers on its cursor.
     */
    private void updatingThreads() {
        notifyChange(Uri.withAppendedPath(MessagingContract.ThreadTable.THREADS_URI, "simple"));
    }
    
    /**
     * getContext is null until the provider is attached, and in that case no notification is sent.
     */
    private void notifyChange(Uri uri)
    {
        Context c = this.getContext();
        if (c != null) {
        this.getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * The id is the raw last path segment and is not checked here. With a null or empty selection,
     * the id test stands alone.
     */
    private String buildSelection(Uri uri, String column, String selection) {
        String id = uri.getLastPathSegment();
        String domain = column + " = " + id;
        if (selection != null && !selection.equals("")) {
            domain += " AND " + selection;
        }
        return domain;
    }

    private String appendFilter(String filter, String orig) {
        if (orig != null && !orig.equals("")) {
            return filter + " AND " + orig;
        }
        return filter;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so any id of 0 or below raises SQLException. A
     * valid id gives conversations/msgId/<id>, the URI matched as code 7.
     */
    private Uri buildMsgIdUri(long newId, Uri uri) {
        if (newId <= 0) {
            throw new SQLException("Problem while inserting into uri: " + uri);
        }
        return MessagingContract.ConversationTable.CONVERSATIONS_URI.buildUpon().appendPath("msgId").appendPath(String.valueOf(newId)).build();
    }

    private int getThreadIdForConversation(int conversationId) {
        String selection = "_id=" + conversationId;
        return queryThreadId(selection, null);
    }
    
    /**
     * Returns the thread_id of the first matching row, or 0 when no row matches. When several rows
     * match, only the first row's thread is used.
     */
    private int queryThreadId(String selection, String[] selectionArgs) {
        int threadId = 0;
        // Getting the threadId.
        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        Cursor cursor = db.query("im_conversation", THREAD_ID_PROJECTION, selection, selectionArgs, null, null, null);
        int size = cursor.getCount();
        if (size > 0) {
            cursor.moveToFirst();
            threadId = cursor.getInt(0);
        }
        cursor.close();
        return threadId;
    }


    /**
     * Notifies conversations/<threadId>, the URI that conversations/# queries register on their
     * cursors.
     */
    private void notifyConversationChanged(int threadId) {
        Uri uri = ContentUris.withAppendedId(MessagingContract.ConversationTable.CONVERSATIONS_URI, threadId);
        notifyChange(uri);
    }
    
    /**
     * Nothing is notified when no row changed.
     */
    private void notifyThreadUpdated(int result, int threadId) {
        if (result > 0) {
            notifyConversationChanged(threadId);
            updatingThreads();
        }
    }
    
}
