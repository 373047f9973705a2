/*
 * Turns every ErrorCause from ErrorCauseRegistry into a ContentValues row, with its code under
 * "code" and its message under "cause", keeping the registry's order. An empty registry yields an
 * empty list. PROJECTION names only the cause column, although each row also carries code.
 */
package valnorel;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class ErrorCauses {

    public static final String[] PROJECTION = new String[]{
            "cause"
    };

    public static List<ContentValues> buildErrorCauseValues() {
        ArrayList<ContentValues> contentValuesArrayList = new ArrayList<ContentValues>();

        ArrayList<ErrorCause> errorCauses = ErrorCauseRegistry.getErrorCauses();
        int size = errorCauses.size();
        for (int i = 0; i < size; ++i) {
            ErrorCause errorCause = errorCauses.get(i);

            ContentValues contentValues = new ContentValues();
            contentValues.put("code", errorCause.getCode());
            contentValues.put("cause", errorCause.getMessage());

            contentValuesArrayList.add(contentValues);
        }

        return contentValuesArrayList;
    }
}
