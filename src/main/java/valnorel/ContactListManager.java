/*
 * Process-wide holder of the current ContactListFilter. The constructor rebuilds the filter from
 * four preference keys. setFilter replaces it in memory and, when persistent, writes the same keys
 * back, so the next process start restores it.
 */
package valnorel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.valnorel.android.contacts.account.ContactListFilter;

/**
 * The contact filter the contacts preference picks, kept in the preferences.
 */
public class ContactListManager {
    private static final String KEY_TYPE = "contact_list_filter_type";
    private static final String KEY_ACCOUNT_TYPE = "contact_list_filter_account_type";
    private static final String KEY_ACCOUNT_NAME = "contact_list_filter_account_name";
    private static final String KEY_DATA_SET = "contact_list_filter_data_set";

    private static ContactListManager instance;

    private final SharedPreferences prefs;
    private ContactListFilter filter;

    private ContactListManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved type the filter falls back to all accounts; any other non-account type is
        // rebuilt as a special filter from the type alone.
        int type = prefs.getInt(KEY_TYPE, ContactListFilter.FILTER_TYPE_ALL_ACCOUNTS);
        filter = type == ContactListFilter.FILTER_TYPE_ACCOUNT
                ? ContactListFilter.create(prefs.getString(KEY_ACCOUNT_TYPE, null),
                        prefs.getString(KEY_ACCOUNT_NAME, null), prefs.getString(KEY_DATA_SET, null), null)
                : ContactListFilter.ofSpecial(type);
    }

    public static synchronized ContactListManager getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton does not hold an activity for its
            // whole life.
            instance = new ContactListManager(context.getApplicationContext());
        }
        return instance;
    }

    public ContactListFilter getCurrentFilter() {
        return filter;
    }

    public void setFilter(ContactListFilter filter, boolean persistent) {
        // A non-persistent filter lasts only until the process ends, after which the stored filter
        // is loaded again.
        this.filter = filter;
        if (persistent) {
            prefs.edit().putInt(KEY_TYPE, filter.filterType)
                    .putString(KEY_ACCOUNT_TYPE, filter.accountType)
                    .putString(KEY_ACCOUNT_NAME, filter.accountName)
                    .putString(KEY_DATA_SET, filter.dataSet)
                    .apply();
        }
    }
}
