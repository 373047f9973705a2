/*
 * A fragment listing contact names from the Phone data table, narrowed to one account when
 * ContactListManager's current filter is an account filter. resetFilter runs on each onResume. It
 * requeries and rebuilds contactIds and the adapter's names in the same order, so a tap's position
 * gives the contact id. After each reload the host activity is told through Listener, and it
 * receives picks through OnPhoneNumberPickerActionListener, but only if it implements these
 * interfaces.
 */
package valnorel;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valnorel.android.contacts.account.ContactListFilter;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts that have a number, of the accounts the contact filter (contacts
 * preference) picks; a tap picks the contact's number to call.
 */
public class ContactsListFragment extends Fragment {

    public interface Listener {
        void onListDataChanged();
    }

    /**
     * Parallel to the adapter's names; both are filled from one LinkedHashMap, so their indices
     * match.
     */
    private final List<Long> contactIds = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_list_fragment, container, false);
        ListView list = view.findViewById(R.id.contacts_list);
        list.setEmptyView(view.findViewById(R.id.contacts_empty));
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) -> {
            if (getActivity() instanceof OnPhoneNumberPickerActionListener) {
                ((OnPhoneNumberPickerActionListener) getActivity()).onPickPhoneNumberAction(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIds.get(position)));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resetFilter();
    }

    /**
     * Lists the contacts again under the current contact filter.
     */
    public void resetFilter() {
        // Before onCreateView there is no adapter yet, so nothing is loaded.
        if (adapter == null) {
            return;
        }
        ContactListFilter filter = ContactListManager.getInstance(getActivity()).getCurrentFilter();
        String selection = null;
        String[] args = null;
        // Only an account filter narrows the query; every other filter type lists contacts from
        // all accounts.
        if (filter.filterType == ContactListFilter.FILTER_TYPE_ACCOUNT) {
            selection = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?";
            args = new String[]{filter.accountType, filter.accountName};
        }
        Map<Long, String> contacts = new LinkedHashMap<>();
        try (Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME}, selection, args, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                // Only the first row for each contact id is kept, and the LinkedHashMap keeps the
                // name-sorted order for the list.
                if (!contacts.containsKey(cursor.getLong(0))) {
                    contacts.put(cursor.getLong(0), cursor.getString(1));
                }
            }
        } catch (SecurityException e) {
            // Without the permission the map stays empty, and the list below is cleared so the
            // empty view shows.
            Logger.log("ContactsListFragment", "no contacts permission");
        }
        contactIds.clear();
        contactIds.addAll(contacts.keySet());
        adapter.clear();
        adapter.addAll(contacts.values());
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onListDataChanged();
        }
    }
}
