package valnorel;

import android.database.Cursor;

/**
 * A record filled from the current row of a cursor.
 */
public interface CursorRecord {
    void readFromCursor(Cursor cursor);
}
