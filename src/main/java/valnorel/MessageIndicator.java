/*
 * Keeps an unread-message badge in step with the app's shared set of pending message ids. The
 * constructor fills that set by querying unread messages. register, which acts only when SIP
 * messaging is enabled, refreshes the badge and listens for a missed-message broadcast; unregister
 * stops listening. Each broadcast only redraws the badge from the set's current size, without
 * querying again.
 */
package valnorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.valnorel.android.phone.ValnorelApp;

public class MessageIndicator {
    private final ValnorelApp app;
    private final BroadcastReceiver receiver;
    private boolean registered;
    private TextView badgeView;

    public MessageIndicator(final TextView badgeView, final Context context) {
        this.app = ValnorelApp.getInstance();
        this.receiver = new MissedMessageReceiver();
        this.registered = false;
        this.badgeView = badgeView;
        loadUnreadCount(context);
    }

    public void loadUnreadCount(final Context context) {
        // Selects rows whose read column is 0, and the first projected column is taken as the
        // message id. A null cursor leaves the set as it was.
        final Cursor cursor = context.getContentResolver().query(MessageQuery.URI, MessageQuery.PROJECTION, "(read=0)", null, null);

        if (cursor != null) {
            // The set is rebuilt from the result, so ids that are no longer unread leave it.
            this.app.getPendingIds().clear();
            while (cursor.moveToNext()) {
                final long msgId = cursor.getLong(0);
                if (!this.app.getPendingIds().contains(msgId)) {
                    this.app.getPendingIds().add(msgId);
                }
            }

            cursor.close();
        }
    }

    public void register(Context context) {
        if (CallFeatures.isSipMessagingEnabled()) {
            updateBadge();
            // The badge is drawn before the receiver is registered, so it shows the current count
            // without waiting for a broadcast.
            context.registerReceiver(receiver, new IntentFilter("com.valnorel.android.ui.ValnorelTab.MISSED_MSG_UPDATE"));
            this.registered = true;
        }
    }

    public void unregister(Context context) {
        if (CallFeatures.isSipMessagingEnabled()) {
            if (receiver != null && registered) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is logged and ignored.
                try {
                    context.unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    Logger.log("MessageIndicatorController", e.getMessage());
                }
            }
        }
    }

    private void updateBadge() {
        if (CallFeatures.isSipMessagingEnabled()) {
            int pendingCount = app.getPendingIds().size();
            if (pendingCount > 0) {
                badgeView.setText(String.valueOf(pendingCount));
                badgeView.setVisibility(View.VISIBLE);
            } else if (badgeView != null) {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    class MissedMessageReceiver extends BroadcastReceiver {
        private MissedMessageReceiver() {
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            updateBadge();
        }
    }
}
