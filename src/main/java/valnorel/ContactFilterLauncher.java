/*
 * An activity, started through startForResult, that lists an all-accounts choice followed by one
 * row for each device account from AccountManager. Two parallel lists keep the filters and their
 * display names in the same order. A tapped row's position therefore indexes its filter, which is
 * returned with RESULT_OK before the activity finishes.
 */
package valnorel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valnorel.android.contacts.account.ContactListFilter;
import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact sources to choose from: all contacts, or those of one account of the phone. The
 * choice goes back as the "contactListFilter" extra.
 */
public class ContactFilterLauncher extends BaseAppCompatActivity {

    public static void startForResult(Fragment fragment, int requestCode, ContactListFilter currentFilter) {
        Intent intent = new Intent(fragment.getActivity(), ContactFilterLauncher.class);
        intent.putExtra("currentFilter", currentFilter);
        // The activity is started through the fragment, so the result arrives in that fragment's
        // onActivityResult with the given requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.pref_title_contact_sources);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBarHelper.initActionBar(getSupportActionBar(), this);

        List<ContactListFilter> filters = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Position 0 is always the all-accounts filter, so account rows start at position 1.
        filters.add(ContactListFilter.ofSpecial(ContactListFilter.FILTER_TYPE_ALL_ACCOUNTS));
        names.add(getString(R.string.contact_sources_all));
        for (Account account : AccountManager.get(this).getAccounts()) {
            // Only the account type and name are set; the data set and the last argument stay
            // null.
            filters.add(ContactListFilter.create(account.type, account.name, null, null));
            names.add(account.name);
        }
        ListView list = findViewById(R.id.settings_list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.settins_list_item, R.id.settings_item_title, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Both lists grew together above, so the adapter's position maps one-to-one onto
            // filters.
            setResult(RESULT_OK, new Intent().putExtra("contactListFilter", filters.get(position)));
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation finishes without setting a result, so the caller gets the default
        // RESULT_CANCELED.
        finish();
        return true;
    }
}
