/*
 * Creates the message channel once through init, posts a notification for each incoming message,
 * and cancels notifications by id. Every message reuses id 123, so a newer message replaces the
 * one already shown.
 */
package com.valnorel.android.msg.transaction;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.zoiperpremium.android.app.R;

/**
 * The new-message notification (id 123), on its own channel; tapping it opens the thread.
 */
public final class MessagingNotification {

    public static final int NEW_MESSAGE_NOTIFICATION_ID = 123;
    private static final String CHANNEL_ID = "messages-channel";

    private MessagingNotification() {
    }

    public static void init(Context context) {
        // Channels exist only from Android O on; on those versions init must run before
        // notifyMessage, because a notification posted to a missing channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    static void notifyMessage(Context context, long threadId, String from, String body) {
        // The thread id is the request code, so each thread keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras of one already made for that thread.
        PendingIntent open = PendingIntent.getActivity(context, (int) threadId,
                ComposeMessageActivity.createIntent(context, threadId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_message)
                .setContentTitle(from)
                .setContentText(body)
                .setContentIntent(open)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NEW_MESSAGE_NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that has no notification showing has no effect.
        manager.cancel(id);
    }
}
