/*
 * Shows one thread's messages from the messaging provider in a cursor-backed list, and reloads the
 * list whenever the conversations content changes. Sending inserts the message into the queued
 * folder and then hands it to the SIP engine with two broadcast PendingIntents aimed at
 * SipMessageReceiver. That receiver later moves the row to sent or failed, and the observer
 * reloads the list. Opening a thread marks its unread messages read, removes them from the app's
 * pending-id set and cancels the message notification. When the screen was opened with only an
 * address, the first send creates the thread.
 */
package com.valnorel.android.msg.ui;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valnorel.android.msg.transaction.MessagingNotification;
import com.valnorel.android.msg.transaction.SipMessageReceiver;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import valnorel.StoredAccount;
import valnorel.AccountManager;
import valnorel.MessagingContract;
import valnorel.ToastHelper;
import valnorel.VoipContext;

/**
 * One conversation: its messages, oldest first, and a field to send a new one through the
 * default account. Without a thread, the recipient is typed in.
 */
public class ComposeMessageActivity extends BaseAppCompatActivity {

    private static final String EXTRA_THREAD_ID = "thread_id";
    private static final String EXTRA_ADDRESS = "address";
    /**
     * The list shows message and type; the _id column is there because the cursor adapter requires
     * it.
     */
    private static final String[] PROJECTION = {"_id", "message", "type"};

    private long threadId;
    private EditText recipientView;
    private EditText bodyView;
    private SimpleCursorAdapter adapter;
    /**
     * onChange runs on the main thread because loadMessages swaps the adapter's cursor.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadMessages();
        }
    };

    public static Intent createIntent(Context context, long threadId) {
        return new Intent(context, ComposeMessageActivity.class).putExtra(EXTRA_THREAD_ID, threadId);
    }

    public static Intent createIntent(Context context, String number) {
        return new Intent(context, ComposeMessageActivity.class).putExtra(EXTRA_ADDRESS, number);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        recipientView = findViewById(R.id.compose_recipient);
        bodyView = findViewById(R.id.compose_body);
        adapter = new SimpleCursorAdapter(this, R.layout.compose_message_item, null,
                new String[]{"message", "type"}, new int[]{R.id.message_body, R.id.message_status}, 0);
        adapter.setViewBinder((view, cursor, column) -> {
            // The type column is shown as a status word from statusText rather than as its number.
            if (view.getId() == R.id.message_status) {
                ((TextView) view).setText(statusText(cursor.getInt(column)));
                return true;
            }
            return false;
        });
        ((ListView) findViewById(R.id.compose_messages)).setAdapter(adapter);
        findViewById(R.id.compose_send).setOnClickListener(v -> send());

        // 0 means there is no thread yet; the recipient then comes from the address extra or is
        // typed in.
        threadId = getIntent().getLongExtra(EXTRA_THREAD_ID, 0L);
        String address = getIntent().getStringExtra(EXTRA_ADDRESS);
        if (threadId > 0) {
            // An existing thread's stored recipient overrides any address extra.
            address = queryRecipient(threadId);
        }
        if (address != null) {
            recipientView.setText(address);
            // The recipient is fixed once a thread exists, so later sends go to that same thread.
            recipientView.setEnabled(threadId == 0);
        }
        // Descendants are included, so a change under any thread's URI triggers a reload.
        getContentResolver().registerContentObserver(MessagingContract.ConversationTable.CONVERSATIONS_URI, true, observer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        markRead();
        loadMessages();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        // Closes the last cursor the adapter holds.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private String queryRecipient(long thread) {
        try (Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(MessagingContract.ThreadTable.THREADS_URI, thread),
                new String[]{"recipient"}, null, null, null)) {
            // Returns null when the thread row is missing, which leaves the recipient field empty.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void loadMessages() {
        if (threadId > 0) {
            // changeCursor closes the previous cursor; rows sort by date, and rows with equal
            // dates sort by _id.
            adapter.changeCursor(getContentResolver().query(
                    ContentUris.withAppendedId(MessagingContract.ConversationTable.CONVERSATIONS_URI, threadId),
                    PROJECTION, null, null, "date ASC, _id ASC"));
        }
    }

    /**
     * The thread's messages are read once it is open: they leave the unread badge and the
     * notification goes.
     */
    private void markRead() {
        if (threadId <= 0) {
            return;
        }
        Uri thread = ContentUris.withAppendedId(MessagingContract.ConversationTable.CONVERSATIONS_URI, threadId);
        // The ids are collected before the update below, because after it the read=0 filter
        // matches nothing.
        try (Cursor cursor = getContentResolver().query(thread, new String[]{"_id"}, "read=0", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ValnorelApp.getInstance().getPendingIds().remove(cursor.getLong(0));
            }
        }
        ContentValues values = new ContentValues(1);
        values.put("read", 1);
        getContentResolver().update(thread, values, "read=0", null);
        sendBroadcast(new Intent(SipMessageReceiver.MISSED_MSG_UPDATE).setPackage(getPackageName()));
        // The notification id is shared by all threads, so this also clears a notification raised
        // for another thread.
        MessagingNotification.cancelNotification(this, MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID);
    }

    /**
     * Queues the message in its thread, then hands it to the engine; SipMessageReceiver moves it
     * to sent or failed as the engine answers.
     */
    private void send() {
        String recipient = recipientView.getText().toString().trim();
        String body = bodyView.getText().toString();
        StoredAccount account = AccountManager.getInstance().getDefaultAccount();
        // A blank recipient or body sends nothing and keeps the typed text.
        if (recipient.isEmpty() || body.trim().isEmpty()) {
            return;
        }
        if (account == null) {
            ToastHelper.show(this, R.string.compose_no_account);
            return;
        }
        int accountId = account.getAccountId();
        if (threadId <= 0) {
            // The first send without a thread finds or creates one for the recipient and then
            // locks the recipient field.
            threadId = MessagingContract.ThreadTable.getOrCreateThreadId(recipient, accountId);
            recipientView.setEnabled(false);
        }
        Uri message = MessagingContract.ConversationTable.addMessageToUri(getContentResolver(),
                MessagingContract.ConversationTable.QUEUED_URI, recipient, body,
                System.currentTimeMillis(), true, threadId);
        bodyView.setText("");
        loadMessages();

        // A bare number gets the account's host added: "1001" becomes "1001@" followed by the
        // host. The body is URL-encoded into the query, so "a b" becomes "a+b".
        String uri = recipient.contains("@") ? recipient : recipient + "@" + account.getHost();
        try {
            String destination = "sip:" + uri + "?body=" + URLEncoder.encode(body, "UTF-8");
            VoipContext.getInstance().sendSipMessage(ValnorelApp.getInstance().sessions.getUserId(accountId),
                    destination, statusIntent(SipMessageReceiver.ACTION_SENT, message),
                    statusIntent(SipMessageReceiver.ACTION_STATUS, message));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this catch exists only to satisfy the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mutable: the engine adds the result extras.
     */
    private PendingIntent statusIntent(String action, Uri message) {
        // The action and the message URI make the two intents for one message differ, and the row
        // id used as request code keeps different messages apart.
        Intent intent = new Intent(action, message, this, SipMessageReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Before Android S a PendingIntent is mutable by default, so the flag is added only
            // from S on.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(this, (int) ContentUris.parseId(message), intent, flags);
    }

    private String statusText(int type) {
        switch (type) {
            case 1:
                return getString(R.string.message_status_received);
            case 2:
                return getString(R.string.message_status_sent);
            case 5:
                return getString(R.string.message_status_failed);
            default:
                // Any other type, such as queued or the outbox folder 4, shows as sending.
                return getString(R.string.message_status_sending);
        }
    }
}
