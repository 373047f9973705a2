/*
 * Resolves a message recipient to a contact id with one synchronous PhoneLookup query on the
 * contacts provider.
 */
package valnorel;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Finds the phone contact of a message peer.
 */
public class ContactStore {

    private static final ContactStore INSTANCE = new ContactStore();

    public static ContactStore getInstance() {
        return INSTANCE;
    }

    /**
     * The contact whose number is the peer's (its user part for a SIP address), or -1.
     */
    public long lookupContactId(long userId, String recipient, int imType, int defaultId, int flags) throws AccountException {
        // For "1001@host" the number is "1001"; a recipient with no '@' is used whole.
        String number = recipient.contains("@") ? recipient.substring(0, recipient.indexOf('@')) : recipient;
        if (number.isEmpty()) {
            // An empty user part, as in "@host", returns defaultId without querying.
            return defaultId;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = ValnorelApp.getContext().getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            // The first matching row wins; a null or empty cursor gives defaultId.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : defaultId;
        } catch (SecurityException e) {
            // A missing contacts permission is turned into a checked AccountException for the
            // caller.
            throw new AccountException("No contacts permission: " + e.getMessage());
        }
    }
}
