/*
 * Copies contact display names into the CallLogContract provider. sync reads each distinct number
 * from the log, looks it up through PhoneLookup, and updates caller_id on all log rows with that
 * number. init registers a ContentObserver on the contacts once per process, so any contact change
 * repeats the sync, and then runs a sync itself.
 */
package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the names in the app's call log in step with the phone's contacts: done once at start and
 * again whenever the contacts change.
 */
public class ContactsSync {
    private static ContentObserver observer;

    public static synchronized void init(final Context context) {
        // Because the observer is static, repeat init calls skip registration but still run a
        // sync.
        if (observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    sync(context);
                }
            };
            try {
                context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
            } catch (SecurityException e) {
                Logger.log("ContactsSync", "no contacts permission");
            }
        }
        sync(context);
    }

    static void sync(Context context) {
        Set<String> numbers = new HashSet<>();
        try (Cursor calls = context.getContentResolver().query(CallLogContract.CONTENT_URI,
                new String[]{"number"}, null, null, null)) {
            while (calls != null && calls.moveToNext()) {
                String number = calls.getString(0);
                // Null, empty and already handled numbers are skipped; a single update per number
                // covers all of its rows.
                if (number == null || number.isEmpty() || !numbers.add(number)) {
                    continue;
                }
                Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                try (Cursor contact = context.getContentResolver().query(lookup,
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                    // A number with no matching contact keeps its existing caller_id, so names are
                    // written but never cleared.
                    if (contact != null && contact.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("caller_id", contact.getString(0));
                        context.getContentResolver().update(CallLogContract.CONTENT_URI, values,
                                "number = ?", new String[]{number});
                    }
                }
            }
        } catch (SecurityException e) {
            Logger.log("ContactsSync", "no contacts permission");
        }
    }
}
