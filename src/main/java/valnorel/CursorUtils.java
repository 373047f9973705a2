/*
 * Cursor helpers: copy makes an in-memory MatrixCursor snapshot of a cursor's rows, and
 * closeQuietly closes a cursor only when it exists and is still open.
 */
package valnorel;

import android.database.Cursor;
import android.database.MatrixCursor;

public final class CursorUtils {
    private CursorUtils() {
    }

    /**
     * The rows of the cursor (from its first row on) in memory, as strings.
     */
    public static Cursor copy(Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        MatrixCursor copy = new MatrixCursor(columns);
        // moveToFirst rewinds the source cursor, so its position changes. An empty cursor gives a
        // copy that has the columns and no rows.
        if (cursor.moveToFirst()) {
            do {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Each value is read with getString.
                    row[i] = cursor.getString(i);
                }
                copy.addRow(row);
            } while (cursor.moveToNext());
        }
        return copy;
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
