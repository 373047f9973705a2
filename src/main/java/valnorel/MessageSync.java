package valnorel;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.valnorel.android.phone.ValnorelApp;

import java.util.Set;

/**
 * Brings the app's set of unread message ids in step with the stored messages at start, and tells
 * the unread badges.
 */
public class MessageSync {

    public static void init(Context context) {
        if (!CallFeatures.isSipMessagingEnabled()) {
            return;
        }
        Set<Long> pending = ValnorelApp.getInstance().getPendingIds();
        try (Cursor cursor = context.getContentResolver().query(MessageQuery.URI, MessageQuery.PROJECTION,
                "(read=0)", null, null)) {
            if (cursor == null) {
                return;
            }
            pending.clear();
            while (cursor.moveToNext()) {
                pending.add(cursor.getLong(0));
            }
        }
        context.sendBroadcast(new Intent("com.valnorel.android.ui.ValnorelTab.MISSED_MSG_UPDATE")
                .setPackage(context.getPackageName()));
    }
}
