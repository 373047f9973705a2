/*
 * Keeps two values in the default shared preferences: the time the list was last cleared and the
 * set of removed numbers. getFrequent counts outgoing call-log rows after that time, skipping
 * removed numbers; remove adds to the set, and deleteAll moves the clear time to now and empties
 * the set.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The most called numbers, counted from the outgoing calls in the call log since the list was last
 * cleared; a number removed from the favourites stays out.
 */
public class FrequentlyCalledStore {
    private static final String KEY_CLEARED_AT = "frequents_cleared_at";
    private static final String KEY_REMOVED = "frequents_removed";
    /**
     * Call-log type value of an outgoing call.
     */
    private static final int OUTGOING_TYPE = 2;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext());
    }

    /**
     * Up to limit numbers, most called first.
     */
    public static List<String> getFrequent(Context context, int limit) {
        Set<String> removed = prefs().getStringSet(KEY_REMOVED, new HashSet<>());
        Map<String, Integer> counts = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(CallLogContract.CONTENT_URI,
                new String[]{"number"}, "type = ? AND date > ?",
                new String[]{String.valueOf(OUTGOING_TYPE), String.valueOf(prefs().getLong(KEY_CLEARED_AT, 0))},
                "date DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Numbers match as exact strings, so the same number written two ways is counted
                // separately.
                String number = cursor.getString(0);
                if (number != null && !removed.contains(number)) {
                    // Rows arrive newest first, so map order is by most recent call: calls to A,
                    // B, A, C give A=2, B=1, C=1 and, after sorting, A, B, C.
                    counts.put(number, counts.containsKey(number) ? counts.get(number) + 1 : 1);
                }
            }
        }
        List<String> numbers = new ArrayList<>(counts.keySet());
        // Stable: equally often called numbers keep the most recent first.
        numbers.sort((a, b) -> counts.get(b) - counts.get(a));
        // A limit above the count of distinct numbers returns all of them.
        return numbers.subList(0, Math.min(limit, numbers.size()));
    }

    public static void remove(String number) {
        // Copied because a set returned by getStringSet must not be changed in place.
        Set<String> removed = new HashSet<>(prefs().getStringSet(KEY_REMOVED, new HashSet<>()));
        removed.add(number);
        prefs().edit().putStringSet(KEY_REMOVED, removed).apply();
    }

    public static void deleteAll() {
        prefs().edit().putLong(KEY_CLEARED_AT, System.currentTimeMillis()).remove(KEY_REMOVED).apply();
    }
}
