/*
 * Copies calls from the system call log into the app's own call log when the integration
 * preference is on. It reads the newest date already stored, then inserts each system call dated
 * after it in ascending date order, so repeated runs add only calls not yet copied. schedule runs
 * this on the app's executor, while CallLogFragment calls sync directly.
 */
package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import androidx.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

/**
 * With the call log integration on, copies the phone's calls newer than the last copied one into
 * the app's call log.
 */
public class CallLogSync {

    /**
     * The application context is captured before handing off, so the background run holds no
     * screen context.
     */
    public static void schedule() {
        final Context context = ValnorelApp.getContext();
        ValnorelApp.getInstance().getExecutor().execute(() -> sync(context));
    }

    /**
     * synchronized keeps two runs from reading the same last date and inserting the same calls
     * twice.
     */
    public static synchronized void sync(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_integrate_with_native_call_log), false)) {
            return;
        }
        // An empty app log leaves this at 0, so every system call is copied.
        long last = 0;
        try (Cursor cursor = context.getContentResolver().query(CallLogContract.CONTENT_URI,
                new String[]{"date"}, null, null, "date DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                last = cursor.getLong(0);
            }
        }
        // Strictly greater than last, so the newest stored call is not copied again; a system call
        // whose date equals last is not copied either.
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                        CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME},
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(last)}, CallLog.Calls.DATE)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("number", cursor.getString(0));
                values.put("date", cursor.getLong(1));
                values.put("duration", cursor.getLong(2));
                values.put("type", cursor.getInt(3));
                values.put("caller_id", cursor.getString(4));
                context.getContentResolver().insert(CallLogContract.CONTENT_URI, values);
            }
        } catch (SecurityException e) {
            // Without call log permission the system query throws, and the run ends after logging.
            Logger.log("CallLogSync", "no call log permission");
        }
    }
}
