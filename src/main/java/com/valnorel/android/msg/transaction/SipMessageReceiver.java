package com.valnorel.android.msg.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valnorel.android.phone.ValnorelApp;

import valnorel.Logger;
import valnorel.MessagingContract;

/**
 * Stores the SIP MESSAGEs the engine receives in their thread, and moves the messages the app
 * sends from queued to sent or failed as the engine reports them.
 */
public class SipMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVED = "com.valnorel.android.msg.transaction.SIP_MESSAGE_RECEIVED";
    public static final String ACTION_SENT = "com.valnorel.android.msg.transaction.SIP_MESSAGE_SENT";
    public static final String ACTION_STATUS = "com.valnorel.android.msg.transaction.SIP_MESSAGE_STATUS";
    public static final String MISSED_MSG_UPDATE = "com.valnorel.android.ui.ValnorelTab.MISSED_MSG_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RECEIVED.equals(action)) {
            onMessageReceived(context, (SipMessage) intent.getSerializableExtra("message"));
        } else if (ACTION_SENT.equals(action)) {
            // Result code 1: the engine took the message (outbox until its status comes); 2: it
            // refused it. The error code is the im_error row, 1 being the library error.
            if (getResultCode() == 2) {
                MessagingContract.ConversationTable.moveMessageToFolder(context, intent.getData(), 5,
                        intent.getIntExtra("SipMessageReceiverService.EXTRA_SIP_MESSAGE_ERROR_CODE", 1));
            } else {
                MessagingContract.ConversationTable.moveMessageToFolder(context, intent.getData(), 4, 0);
            }
        } else if (ACTION_STATUS.equals(action)) {
            // Status 0: delivered to the server; 64: failed, with the engine's error text.
            if (intent.getIntExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_STATUS", 64) == 0) {
                MessagingContract.ConversationTable.moveMessageToFolder(context, intent.getData(), 2, 0);
            } else {
                MessagingContract.ConversationTable.moveMessageToFolder(context, intent.getData(), 5,
                        errorId(context, intent.getStringExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_ERROR_MESSAGE")));
            }
        }
    }

    /**
     * The im_error row of the text; without one, row 1, the generic library error.
     */
    private static int errorId(Context context, String message) {
        if (message == null) {
            return 1;
        }
        ContentValues values = new ContentValues(1);
        values.put("error_message", message);
        Uri uri = context.getContentResolver().insert(MessagingContract.ErrorTable.ERRORS_URI, values);
        return uri == null ? 1 : (int) ContentUris.parseId(uri);
    }

    private void onMessageReceived(Context context, SipMessage message) {
        ValnorelApp app = ValnorelApp.getInstance();
        int accountId = app.sessions.getAccountId(message.userId);
        long threadId = MessagingContract.ThreadTable.getOrCreateThreadId(message.contactPhone, accountId);
        Uri uri = MessagingContract.ConversationTable.addMessageToUri(context.getContentResolver(),
                MessagingContract.ConversationTable.InboxTable.INBOX_URI, message.contactPhone,
                message.body, System.currentTimeMillis(), false, threadId);
        Logger.log("SipMessageReceiver", "stored " + uri + " thread " + threadId);
        if (uri != null) {
            app.getPendingIds().add(ContentUris.parseId(uri));
        }
        context.sendBroadcast(new Intent(MISSED_MSG_UPDATE).setPackage(context.getPackageName()));
        MessagingNotification.notifyMessage(context, threadId,
                message.contactName != null && !message.contactName.isEmpty() ? message.contactName : message.contactPhone,
                message.body);
    }
}
