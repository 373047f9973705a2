/*
 * Posts one ongoing call notification under a fixed id and removes it again. updateNotification
 * first makes sure the low-importance channel exists on Android O and later, then posts a
 * notification whose tap opens the in-call screen and whose large icon is the given bitmap.
 * Calling it again replaces the shown notification, because the id stays the same.
 * cancelNotification removes it by that same id.
 */
package valnorel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valnorel.android.incallui.InCallActivity;
import com.zoiperpremium.android.app.R;

/**
 * The ongoing-call notification, which opens the in-call screen.
 */
public final class Notifier {
    private static final String CHANNEL = "in-call";
    private static final int NOTIFICATION_ID = 7;

    private Notifier() {
    }

    /**
     * Shows the notification with the caller's picture.
     */
    public static void updateNotification(Context context, Bitmap avatar) {
        // Channels exist only from Android O. Creating a channel whose id already exists adds no
        // duplicate, so this can run on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, context.getString(R.string.in_call_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id also serves as the request code. FLAG_IMMUTABLE exists only from
        // Android M, so earlier versions pass no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The builder must use the channel id created above, or Android O and later will not show
        // the notification. Being ongoing keeps the user from swiping it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setLargeIcon(avatar)
                .setContentTitle(context.getString(R.string.in_call_channel_name))
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context) {
        // This uses the same id as notify above, so it removes only this notification.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
}
