/*
 * Shows the stored accounts' formatted names in a list that has an empty view. The add button
 * opens the login screen with two boolean extras. The list is rebuilt in onResume, so an account
 * added in the login screen appears on return.
 */
package com.valnorel.android.ui.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valnorel.android.ui.BaseAppCompatActivity;
import com.valnorel.android.ui.login.LoginActivity;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.List;

import valnorel.AccountManager;
import valnorel.AccountsHelper;
import valnorel.ActionBarHelper;
import valnorel.CoreAccount;

/**
 * The stored accounts; "add account" opens the login wizard with back navigation.
 */
public class AccountsActivity extends BaseAppCompatActivity {
    /**
     * Created empty in onCreate and filled only in onResume.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        setSupportActionBar(findViewById(R.id.accounts_activity_toolbar));
        ActionBarHelper.initActionBar(getSupportActionBar(), this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.accounts_list);
        // Shown in place of the list while the adapter holds no names.
        list.setEmptyView(findViewById(R.id.accounts_empty));
        list.setAdapter(adapter);

        findViewById(R.id.accounts_add_button).setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("extra_show_back_navigation", true);
            intent.putExtra("extra_started_from_accounts_list", true);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<String> names = new ArrayList<>();
        for (CoreAccount account : AccountManager.getInstance().getAccounts()) {
            names.add(AccountsHelper.formatName(account.getName()));
        }
        // Clearing first keeps the names from doubling on each resume.
        adapter.clear();
        adapter.addAll(names);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and returns to whichever one started it.
        finish();
        return true;
    }
}
