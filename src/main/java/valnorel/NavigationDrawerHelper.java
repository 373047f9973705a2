/*
 * Fills the drawer's ListView from static methods that share only the title table. The menu comes
 * from config 2001 filtered through TITLES. The account list marks the current account on each row
 * it draws. createFooter builds the add-account row, and refresh redraws whichever adapter is set,
 * including one wrapped for headers or footers.
 */
package valnorel;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.valnorel.android.ui.login.LoginActivity;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The navigation drawer's list: the menu (the indices listed in config 2001, each opened through
 * SettingsNavigator) or the accounts, with an "add account" footer.
 */
public class NavigationDrawerHelper {
    /**
     * Maps a config menu index to its title string; an index missing here gives 0 from get and is
     * left out of the menu.
     */
    private static final SparseIntArray TITLES = new SparseIntArray();

    static {
        TITLES.put(1, R.string.nav_item_settings);
        TITLES.put(2, R.string.nav_item_information);
        TITLES.put(3, R.string.nav_item_enterprise);
        TITLES.put(4, R.string.nav_item_exit);
        TITLES.put(17, R.string.nav_item_upgrade);
        TITLES.put(102, R.string.nav_item_accounts);
        TITLES.put(110, R.string.nav_item_recordings);
    }

    public static void showMenu(Activity activity, ListView navList) {
        List<Map<String, String>> items = new ArrayList<>();
        // Each entry goes through Integer.parseInt, so a non-numeric entry throws
        // NumberFormatException.
        for (String index : ConfigFactory.getInstance().getStringList(2001)) {
            int title = TITLES.get(Integer.parseInt(index));
            // Example: entries "1", "5" and "17" give two rows, Settings and Upgrade, because 5
            // has no title.
            if (title != 0) {
                Map<String, String> item = new HashMap<>();
                // The raw index is kept in each row's map beside its title, but only the title is
                // bound to the view.
                item.put("configIndex", index);
                item.put("title", activity.getString(title));
                items.add(item);
            }
        }
        navList.setAdapter(new SimpleAdapter(activity, items, R.layout.navigation_drawer_item,
                new String[]{"title"}, new int[]{R.id.navigation_item_title}));
    }

    /**
     * The current account is shown selected. A tap on the footer adds an account.
     */
    public static void showAccounts(Activity activity, ListView navList, DrawerLayout drawerLayout) {
        List<CoreAccount> accounts = AccountListUtils.filter(AccountManager.getInstance().getAccounts());
        navList.setAdapter(new ArrayAdapter<CoreAccount>(activity, R.layout.navigation_drawer_item, accounts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows reuse convertView when one is offered and otherwise inflate the drawer item
                // layout.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.navigation_drawer_item, parent, false);
                CoreAccount account = getItem(position);
                // The current account is read for every row drawn, so the notifyDataSetChanged
                // call in refresh is enough to move the highlight.
                CoreAccount current = AccountManager.getInstance().getCurrentAccount();
                ((TextView) view.findViewById(R.id.navigation_item_title))
                        .setText(AccountsHelper.formatName(account.getName()));
                // Accounts are matched by id, not by object identity, and with no current account
                // no row is activated.
                view.setActivated(current != null && current.getAccountId() == account.getAccountId());
                return view;
            }
        });
    }

    public static TextView createFooter(Activity activity) {
        // Inflated without a parent, so the caller decides where the footer is attached.
        TextView footer = (TextView) LayoutInflater.from(activity)
                .inflate(R.layout.navigation_drawer_item, null, false);
        footer.setText(R.string.nav_item_add_account);
        footer.setOnClickListener(v -> {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("extra_show_back_navigation", true);
            intent.putExtra("extra_started_from_navigation_drawer", true);
            activity.startActivity(intent);
        });
        return footer;
    }

    /**
     * Redraws the rows, e.g. after the current account changed.
     */
    public static void refresh(ListView navList) {
        ListAdapter adapter = navList.getAdapter();
        // A list with headers or footers wraps its adapter in HeaderViewListAdapter, so this
        // unwraps it to reach the adapter that can notify.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Adapters that are not a BaseAdapter are left as they are.
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
