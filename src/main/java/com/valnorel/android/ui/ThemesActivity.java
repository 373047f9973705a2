/*
 * Lists the theme ids from ActionBarHelper. The id equal to config value 901 gets the default
 * label, and the others are labelled by their 1-based position. Tapping a row stores that id,
 * applies the colours of the now active theme and closes the screen.
 */
package com.valnorel.android.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.List;

import valnorel.ActionBarHelper;
import valnorel.ActiveThemeResolver;
import valnorel.ConfigFactory;

/**
 * The themes to choose from; choosing one makes its colours the app's colours.
 */
public class ThemesActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.pref_title_themes);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBarHelper.initActionBar(getSupportActionBar(), this);

        List<Integer> themeIds = ActionBarHelper.getThemeIds();
        List<String> names = new ArrayList<>();
        for (int themeId : themeIds) {
            // Labels come from the list index: for ids [a, b, c] with b as the configured default,
            // the labels are "1", the default label and "3".
            names.add(themeId == ConfigFactory.getInstance().getInt(901)
                    ? getString(R.string.default_theme_label) : String.valueOf(themeIds.indexOf(themeId) + 1));
        }
        ListView list = findViewById(R.id.settings_list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.settins_list_item, R.id.settings_item_title, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The id is stored first so that getActiveThemeResId then resolves the newly chosen
            // theme.
            ActiveThemeResolver.setThemeId(this, themeIds.get(position));
            ActionBarHelper.applyThemeColors(this, ActiveThemeResolver.getActiveThemeResId(this));
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen and returns to the previous one.
        finish();
        return true;
    }
}
