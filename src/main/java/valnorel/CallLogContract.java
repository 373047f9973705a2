/*
 * Defines where the app's call log is reached through the content provider and the SQL table
 * behind it.
 */
package valnorel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnorel.android.context.database.ValnorelContentProvider;

/**
 * The app's own call log table, served by ValnorelContentProvider.
 */
public final class CallLogContract {

    /**
     * The call_log path under the provider's base URI, used by CallLogFragment, CallLogQuery and
     * CallLogSync to query and insert.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ValnorelContentProvider.CONTENT_URI, "call_log");

    private CallLogContract() {
    }

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on every database open without failing; date is compared
        // against epoch milliseconds by the fragment and the sync, and type holds CallLog.Calls
        // type values.
        db.execSQL("CREATE TABLE IF NOT EXISTS call_log ("
                + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT,"
                + "date INTEGER NOT NULL DEFAULT 0,"
                + "duration INTEGER NOT NULL DEFAULT 0,"
                + "type INTEGER NOT NULL DEFAULT 0,"
                + "caller_id TEXT );");
    }
}
