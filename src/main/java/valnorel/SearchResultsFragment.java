/*
 * Runs the query against the phone numbers in contacts and then against the call log, and passes
 * the merged rows to setEntries. refreshResults is the entry point. search builds two LIKE
 * patterns, and addRows fills one list through one shared set of numbers, so a number already
 * found in contacts is not repeated from the call log.
 */
package valnorel;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contacts and recent calls matching the query: by name, or by number (the query's digits
 * anywhere in the number). Contacts come first; each number once.
 */
public class SearchResultsFragment extends EntryListFragment {

    public interface Listener extends OnPhoneNumberPickerActionListener {
        void showDialpadWithNumber(String number);
    }

    public boolean hasResults() {
        return !entries.isEmpty();
    }

    @Override
    public void refreshResults(boolean force) {
        if (getActivity() == null) {
            return;
        }
        setEntries(search(getQueryString()));
    }

    protected List<Map<String, String>> search(String query) {
        List<Map<String, String>> result = new ArrayList<>();
        // Keeps only digits and + * #, so "Ann 555-12" gives "55512". A query with none of these,
        // such as "Bob", uses the name pattern "%Bob%" for both columns.
        String digits = query.replaceAll("[^0-9+*#]", "");
        if (query.trim().isEmpty()) {
            return result;
        }
        String name = "%" + query.trim() + "%";
        String number = digits.isEmpty() ? name : "%" + digits + "%";
        // Keeps insertion order. Numbers are compared as exact strings, so "555-1234" and
        // "5551234" both appear.
        Set<String> seen = new LinkedHashSet<>();
        try (Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
                Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?", new String[]{name, number},
                Phone.DISPLAY_NAME)) {
            addRows(cursor, seen, result);
        } catch (SecurityException e) {
            Logger.log("SearchResultsFragment", "no contacts permission");
        }
        try (Cursor cursor = getActivity().getContentResolver().query(CallLogContract.CONTENT_URI,
                new String[]{"caller_id", "number"}, "caller_id LIKE ? OR number LIKE ?",
                new String[]{name, number}, "date DESC")) {
            addRows(cursor, seen, result);
        }
        return result;
    }

    private static void addRows(Cursor cursor, Set<String> seen, List<Map<String, String>> result) {
        while (cursor != null && cursor.moveToNext()) {
            // Columns follow the projection: 0 is the name, 1 is the number. Rows with no number
            // are skipped, and an empty name shows the number instead.
            String number = cursor.getString(1);
            if (number != null && seen.add(number)) {
                Map<String, String> row = new HashMap<>();
                String name = cursor.getString(0);
                row.put("name", name == null || name.isEmpty() ? number : name);
                row.put("number", number);
                result.add(row);
            }
        }
    }
}
