/*
 * Builds an ACTION_INSERT intent on the contacts content URI, which asks a contacts app for a
 * blank new-contact form.
 */
package valnorel;

import android.content.Intent;
import android.provider.ContactsContract;

public class ContactIntents {

    /**
     * Opens the contacts app's new-contact screen.
     */
    public static Intent createInsertIntent() {
        return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
    }
}
