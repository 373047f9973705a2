/*
 * Exercises the app's content provider through a ContentResolver. Threads are keyed by peer, and
 * messages are added to folder URIs and moved between folders. The tests also cover notifications
 * on outbox updates, one draft per thread, error texts stored once, and call log reads through a
 * limit segment in the path. The count and intOf helpers query a single column and return the row
 * count or the first row's integer.
 */
package com.valnorel.android.context.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorel.CallLogContract;
import valnorel.MessagingContract.ConversationTable;
import valnorel.MessagingContract.ErrorTable;
import valnorel.MessagingContract.ThreadTable;

@RunWith(RobolectricTestRunner.class)
public class ValnorelContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void messagesGoToOneThreadPerPeerAndLeaveWithIt() {
        // The same peer with the same second argument gets the same thread id back, while a
        // different peer gets a new thread.
        long alice = ThreadTable.getOrCreateThreadId("alice", 1);
        assertEquals(alice, ThreadTable.getOrCreateThreadId("alice", 1));
        assertNotEquals(alice, ThreadTable.getOrCreateThreadId("bob", 1));

        Uri received = ConversationTable.addMessageToUri(resolver, ConversationTable.InboxTable.INBOX_URI,
                "alice", "hello", 1000L, false, alice);
        Uri queued = ConversationTable.addMessageToUri(resolver, ConversationTable.QUEUED_URI,
                "alice", "a reply longer than forty-five characters, cut in the snippet", 2000L, true, alice);

        // The folder a message is added to is recorded in its type column, so the inbox and queued
        // inserts read back different values.
        assertEquals(1, intOf(received, "type"));
        assertEquals(6, intOf(queued, "type"));
        // Only the queued message counts as undelivered; the received one does not.
        assertEquals(1, count(ConversationTable.UNDELIVERED_URI, null));
        try (Cursor thread = resolver.query(ContentUris.withAppendedId(ThreadTable.THREADS_URI, alice),
                new String[]{"message_count", "snippet"}, null, null, null)) {
            thread.moveToFirst();
            assertEquals(2, thread.getInt(0));
            // The thread row counts both messages, and its snippet comes from the newer, longer
            // text, cut to 45 characters.
            assertEquals(45, thread.getString(1).length());
        }

        // Moving the message to folder 2 succeeds and takes it out of the undelivered set, while
        // folder 9 is refused and the call returns false.
        assertTrue(ConversationTable.moveMessageToFolder(RuntimeEnvironment.getApplication(), queued, 2, 0));
        assertEquals(0, count(ConversationTable.UNDELIVERED_URI, null));
        assertFalse(ConversationTable.moveMessageToFolder(RuntimeEnvironment.getApplication(), queued, 9, 0));

        // The thread row and its two messages.
        assertEquals(3, resolver.delete(ContentUris.withAppendedId(ThreadTable.THREADS_URI, alice), null, null));
        // After the delete, the thread's conversation URI returns no rows.
        assertEquals(0, count(ContentUris.withAppendedId(ConversationTable.CONVERSATIONS_URI, alice), null));
    }

    /** Marking outbox messages sent notifies their thread, though they leave the outbox selection. */
    @Test
    public void updatesNotifyTheThreadOfTheUpdatedMessages() {
        long erin = ThreadTable.getOrCreateThreadId("erin", 1);
        Uri thread = ContentUris.withAppendedId(ConversationTable.CONVERSATIONS_URI, erin);
        Uri sending = ConversationTable.addMessageToUri(resolver, ConversationTable.QUEUED_URI,
                "erin", "on its way", 1000L, true, erin);
        // Moving the message to folder 4 puts it in the outbox selection that the update below
        // matches.
        assertTrue(ConversationTable.moveMessageToFolder(RuntimeEnvironment.getApplication(), sending, 4, 0));

        ContentValues sent = new ContentValues();
        sent.put("type", 2);
        // The notified URIs are cleared first, so entry 0 is the notification from this update:
        // the thread's conversation URI, not the outbox URI.
        shadowOf(resolver).getNotifiedUris().clear();
        assertEquals(1, resolver.update(ConversationTable.OutboxTable.OUTBOX_URI, sent, null, null));
        assertEquals(thread, shadowOf(resolver).getNotifiedUris().get(0).uri);
    }

    @Test
    public void draftsAreKeptOncePerThread() {
        long thread = ThreadTable.getOrCreateThreadId("carol", 1);
        ContentValues draft = new ContentValues();
        draft.put("thread_id", thread);
        draft.put("address", "carol");
        draft.put("date", 1L);
        draft.put("status", 32);
        draft.put("message", "first");
        draft.put("snippet", "first");
        // Both drafts go to the same thread; the query then finds one row holding the second text,
        // so the second insert replaced the first.
        resolver.insert(ConversationTable.DRAFT_URI, draft);
        draft.put("message", "second");
        resolver.insert(ConversationTable.DRAFT_URI, draft);

        try (Cursor drafts = resolver.query(ConversationTable.DRAFT_URI, new String[]{"message"},
                "thread_id=" + thread, null, null)) {
            assertEquals(1, drafts.getCount());
            drafts.moveToFirst();
            assertEquals("second", drafts.getString(0));
        }
        // The draft is deleted by appending the thread id to the draft URI, and one row is
        // removed.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(ConversationTable.DRAFT_URI, String.valueOf(thread)), null, null));
    }

    @Test
    public void errorTextsAreStoredOnce() {
        ContentValues error = new ContentValues();
        error.put("error_message", "404 Not Found");
        Uri first = resolver.insert(ErrorTable.ERRORS_URI, error);
        // A second insert of the same text returns the first row's URI, so no new row is created.
        assertEquals(first, resolver.insert(ErrorTable.ERRORS_URI, error));
        try (Cursor row = resolver.query(first, new String[]{"error_message"}, null, null, null)) {
            row.moveToFirst();
            assertEquals("404 Not Found", row.getString(0));
        }
    }

    @Test
    public void callLogIsReadThroughItsLimit() {
        for (int i = 0; i < 3; i++) {
            ContentValues call = new ContentValues();
            call.put("number", "10" + i);
            call.put("date", i);
            resolver.insert(CallLogContract.CONTENT_URI, call);
        }
        // The limit/2 path segment caps the query at two of the three rows, while the delete with
        // no selection removes all three.
        assertEquals(2, count(Uri.withAppendedPath(CallLogContract.CONTENT_URI, "limit/2"), null));
        assertEquals(3, resolver.delete(CallLogContract.CONTENT_URI, null, null));
    }

    private int count(Uri uri, String selection) {
        // Only the _id column is fetched, because only the row count is used; a null selection
        // matches every row.
        try (Cursor cursor = resolver.query(uri, new String[]{"_id"}, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Reads the first row's column as an int; the cursor is expected to hold at least one row.
     */
    private int intOf(Uri message, String column) {
        try (Cursor cursor = resolver.query(message, new String[]{column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
