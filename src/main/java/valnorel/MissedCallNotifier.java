/*
 * Posts status-bar notifications for missed calls and for account registration status. init
 * creates the single instance and starts an asynchronous call-log query. Each returned row
 * triggers a contact lookup by number, and each lookup result posts a missed-call notification.
 * updateRegistrationNotification compares the active account's user id and registration state with
 * the last values it saw; if they changed, it posts the status notification directly or starts
 * PollEventsService. getInstance returns null until init has run.
 */
package valnorel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.valnorel.android.context.MissedCallBroadcastReceiver;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

/**
 * This class handles showing notifications in status bar.
 */
public class MissedCallNotifier {
    /**
     * readCallLogEntry looks up number, type, date and caller_id by name with
     * getColumnIndexOrThrow, so dropping one of them here makes that lookup throw.
     */
    private static final String[] CALL_LOG_PROJECTION = new String[] {
            "_id",
            "number",
            "date",
            "duration",
            "type",
            "caller_id"
    };

    /**
     * Only display_name is read back from the contact lookup.
     */
    private static final String[] CONTACT_PROJECTION = new String[] {
            "number", "display_name"
    };

    private Context context;

    private NotificationManager notificationManager;
    private SessionRegistry accountManager;

    private static MissedCallNotifier instance = null;
    private Intent pollIntent;
    private Account.RegistrationState lastRegistrationState = Account.RegistrationState.NOT_REGISTERED;
    /**
     * Zero means no user has been recorded yet; the skip check requires a value above zero, so the
     * first call always posts.
     */
    private long lastUserId = 0;
    /**
     * Only ever incremented, so from the second missed call onward the notification text shows a
     * count.
     */
    private int missedCount = 0;
    /**
     * Created by startCallLogQuery; onQueryComplete issues its contact lookups through this same
     * field.
     */
    private CallLogQueryHandler queryHandler = null;

    MissedCallNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        accountManager = ValnorelApp.getInstance().sessions;
        // Built up front so that updateRegistrationNotification always has an intent to start.
        ensurePollIntent();
    }

    public void updateRegistrationNotification() {
        if (DebugFlags.isDebugEnabled()) Logger.log("NotificationMgr", "updateUserRegisteredNotification ");

        AccountSession session = accountManager.getActiveSession();
        // With no active session the comparison is skipped and the notification is always
        // refreshed.
        if (session != null) {
            Account account = session.getAccount();
            // Skips only when a user id is recorded, matches, and the state is unchanged. For
            // example, user 7 moving out of NOT_REGISTERED gets past the check, and both fields
            // are updated.
            if (lastUserId > 0 && (lastUserId == account.getUserId()) && lastRegistrationState.equals(account.getRegistrationState())) {
                if (DebugFlags.isVerboseEnabled()) {
                    Logger.log("NotificationMgr", "lastUserId=" + lastUserId);
                    Logger.log("NotificationMgr", "lastStatus=" + lastRegistrationState);
                    Logger.log("NotificationMgr", "No need to update. Everything is it was last time.");
                }
                return;
            } else {
                /* Update last user id & state. */
                lastUserId = account.getUserId();
                lastRegistrationState = account.getRegistrationState();
            }
        }
        ensurePollIntent();
        // Posts notification id 4 directly when AndroidVersion allows it; otherwise it starts the
        // poll service, as a foreground service from Android O onward.
        if (AndroidVersion.useDirectStatusNotification()) {
            notificationManager.notify(4, NotificationFactory.getInstance().buildStatusNotification());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(pollIntent);
        } else {
            context.startService(pollIntent);
        }
    }

    /**
     * Display the missed call notification.
     */
    private void showMissedCallNotification(String name, String number, String label, long date, String callerId) {
        // Incremented before the text is chosen, so the first notification sees a count of 1.
        missedCount++;
        final Intent intent = PhoneUtils.createMainActivityIntent(context);

        // display the first line of the notification:
        // 1 missed call: call name
        // more than 1 missed call: <number of calls> + "missed calls"
        final CharSequence callName;
        // The caller label is chosen in this order: a name with visible characters, then the
        // caller id, then the number wrapped for left-to-right display, then the unknown string.
        if (name != null && TextUtils.isGraphic(name)) {
            callName = name;
        } else if (!TextUtils.isEmpty(callerId)) {
            callName = callerId;
        } else if (!TextUtils.isEmpty(number)) {
            callName = BidiFormatter.getInstance().unicodeWrap(number, TextDirectionHeuristicsCompat.LTR);
        } else {
            callName = context.getString(R.string.unknown);
        }
        String expandedText = callName.toString();

        final CharSequence title;
        // A single missed call shows the caller. The third one, for example, uses the plural title
        // and a message formatted with 3, replacing the caller text.
        if (missedCount == 1) {
            title = context.getText(R.string.notification_missedCallTitle);
        } else {
            expandedText = context.getString(R.string.notification_missedCallsMsg, missedCount);
            title = context.getText(R.string.notification_missedCallsTitle);
        }
        PendingIntent pendingIntent;
        // Flags are 0 below Android M and FLAG_IMMUTABLE from M on; each notification gets a
        // random request code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, PhoneUtils.randomNotificationId(), intent, 0);
        } else {
            pendingIntent = PendingIntent.getActivity(context, PhoneUtils.randomNotificationId(), intent,
                    PendingIntent.FLAG_IMMUTABLE);
        }

        String channelId = "call-log-channel";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentIntent(pendingIntent)
            // include a 'missed call' icon in the notification
            .setContentTitle(title)
            .setContentText(expandedText)
            .setSmallIcon(android.R.drawable.stat_notify_missed_call)
            .setTicker(context.getString(R.string.notification_missedCallTicker, callName))
            .setWhen(date)
            .addAction(0, context.getString(R.string.notification_missedCall_call_back),
                    MissedCallBroadcastReceiver.getCallbackPendingIntent(context, number))
            .addAction(0, context.getString(R.string.notification_missedCall_message),
                    MissedCallBroadcastReceiver.getMessagePendingIntent(context, number));

        Notification notification = builder.build();
        // Auto-cancel removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        applyNotificationDefaults(notification);
        // The fixed id 1 makes each new missed call replace the previous notification instead of
        // stacking.
        notificationManager.notify(1, notification);
    }

    private void ensurePollIntent() {
        if (pollIntent == null) {
            Logger.log("NotificationMgr", "start PollEventsService");
            pollIntent = new Intent(context, PollEventsService.class);
        }
    }

    private void startCallLogQuery()
    {
        queryHandler = new CallLogQueryHandler(context.getContentResolver());
        CallLogQuery query = new CallLogQuery(context.getApplicationContext(), null);
        // Token -1 sends the result to the call-log branch of onQueryComplete; rows come back
        // newest first.
        queryHandler.startQuery(CallLogQueryHandler.QUERY_CALL_LOG_TOKEN, null,
                query.getContentUri(1000),
                CALL_LOG_PROJECTION, query.getSelection(), null, "date DESC");
    }

    class CallLogQueryHandler extends AsyncQueryHandler {
        static final int QUERY_CALL_LOG_TOKEN = -1;
        static final int QUERY_CONTACT_DATA_TOKEN = -2;

        public CallLogQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Each call-log row starts its own contact lookup, passing the entry as the cookie so
            // that the reply carries its row's data.
            if (token == QUERY_CALL_LOG_TOKEN && cursor != null) {
                while (cursor.moveToNext()) {
                    //extract call log entry
                    CallLogEntry callLogEntry = readCallLogEntry(cursor);
                    //query Contacts data
                    queryHandler.startQuery(QUERY_CONTACT_DATA_TOKEN/*token*/, callLogEntry/*cookie*/,
                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, callLogEntry.number)/*uri*/,
                            CONTACT_PROJECTION/*projection*/,
                            null/*selection*/, null/*selectionArgs*/, "number");
                }
                // Closed after the loop, because the entries already copied the values they need.
                cursor.close();
            } else if (token == QUERY_CONTACT_DATA_TOKEN && cookie != null && cursor != null) {
                CallLogEntry callLogEntry = (CallLogEntry)cookie;
                // With no contact match the name stays null, and showMissedCallNotification falls
                // back to the caller id or the number.
                if (cursor.moveToFirst()) {
                    callLogEntry.name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                }
                // Every contact reply posts one notification. A log returning five rows makes five
                // notify calls, each replacing the last under id 1 and raising missedCount.
                showMissedCallNotification(callLogEntry.name, callLogEntry.number, callLogEntry.label, callLogEntry.date,
                        callLogEntry.callerId);
                cursor.close();
            }
        }

        private CallLogEntry readCallLogEntry(Cursor cursor) {
            CallLogEntry callLogEntry = new CallLogEntry();
            callLogEntry.name = null;
            callLogEntry.number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            // label holds the call-log type column, not a display label.
            callLogEntry.label = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            callLogEntry.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            callLogEntry.callerId = cursor.getString(cursor.getColumnIndexOrThrow("caller_id"));
            return callLogEntry;
        }

        class CallLogEntry {
            public String name;
            public String number;
            public String label;
            public long date;
            public String callerId;

            private CallLogEntry() {}
        }
    }

    public static MissedCallNotifier getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Each call replaces any existing instance and starts a new call-log query.
        instance = new MissedCallNotifier(context);
        instance.startCallLogQuery();
    }

    private static void applyNotificationDefaults(Notification n) {
        // Bitwise OR adds the lights to the existing flags, keeping the auto-cancel flag set
        // earlier.
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.defaults |= Notification.DEFAULT_LIGHTS;
    }
}
