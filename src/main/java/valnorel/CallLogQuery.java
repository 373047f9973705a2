package valnorel;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Queries the app's call log: the calls with one number, or (with the uri and selection) the
 * missed calls.
 */
public class CallLogQuery {

    public interface CallLogListener {
        /**
         * Receives the rows; returns true when the cursor is to be closed by the query.
         */
        boolean onCursorLoaded(Cursor cursor);

        void onCursorReset(Cursor cursor);
    }

    private static final String[] PROJECTION = {"_id", "number", "date", "duration", "type", "caller_id"};
    private final Context context;
    private final CallLogListener listener;

    public CallLogQuery(Context context, CallLogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * At most limit rows of the call log.
     */
    public Uri getContentUri(int limit) {
        return CallLogContract.CONTENT_URI.buildUpon().appendPath("limit").appendPath(String.valueOf(limit)).build();
    }

    /**
     * The missed calls (type 3).
     */
    public String getSelection() {
        return "type = 3";
    }

    public void query(String number) {
        new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor != null && listener.onCursorLoaded(cursor)) {
                    cursor.close();
                }
            }
        }.startQuery(0, null, getContentUri(100), PROJECTION, "number = ?", new String[] {number}, "date DESC");
    }
}
