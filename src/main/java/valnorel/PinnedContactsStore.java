/*
 * Keeps the ordered list of pinned contact ids as one comma-joined string in the default shared
 * preferences. Every change reads the whole list with getAll, edits it and writes it back. unpin
 * also clears that contact's starred flag in the system contacts provider.
 */
package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites' order: contact ids pinned first, in the order the user left them. Unpinning a
 * favourite also takes its star.
 */
public class PinnedContactsStore {
    private static final String KEY = "pinned_contacts";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getContext());
    }

    public static List<Long> getAll() {
        List<Long> ids = new ArrayList<>();
        // A missing key reads as an empty string, which splits into no pieces and so gives an
        // empty list; a non-numeric piece would make Long.valueOf throw.
        for (String id : TextUtils.split(prefs().getString(KEY, ""), ",")) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    /**
     * Puts the contact at the given place of the pinned order.
     */
    public static void pin(long contactId, int position) {
        List<Long> ids = getAll();
        // The long id is boxed, so this is remove(Object), which drops the matching entry, not an
        // index; a contact already pinned is therefore moved, never duplicated.
        ids.remove(contactId);
        // The position is clamped to 0..size: with ids [5, 9], pin(7, 10) gives [5, 9, 7] and
        // pin(7, -2) gives [7, 5, 9].
        ids.add(Math.min(Math.max(position, 0), ids.size()), contactId);
        prefs().edit().putString(KEY, TextUtils.join(",", ids)).apply();
    }

    public static void unpin(Context context, long contactId) {
        List<Long> ids = getAll();
        ids.remove(contactId);
        prefs().edit().putString(KEY, TextUtils.join(",", ids)).apply();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, 0);
        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactId)});
    }

    /**
     * Only the stored order is dropped; starred flags in the contacts provider stay as they are.
     */
    public static void deleteAll() {
        prefs().edit().remove(KEY).apply();
    }
}
