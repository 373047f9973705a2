/*
 * Lists the top-level settings entries and opens the screen the user picks. Each row is a string
 * map from SettingsMenu, and SettingsNavigator turns its "configIndex" value into a screen; index
 * 17 is gated behind CallFeatures. A receiver registered in onCreate and removed in onDestroy
 * recreates the activity when the theme colors change.
 */
package com.valnorel.android.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

import java.util.List;
import java.util.Map;

import valnorel.KeyboardUtils;
import valnorel.Logger;
import valnorel.ConfigHelper;
import valnorel.ActionBarHelper;
import valnorel.DebugFlags;
import valnorel.SettingsMenu;
import valnorel.CallFeatures;
import valnorel.SettingsNavigator;
import valnorel.SettingsAdapter;
import valnorel.ListViewStyler;

public class SettingsActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener {

  private ColorsChangedReceiver colorsReceiver;

  private ArrayAdapter<Map<String, String>> settingsAdapter;
  private List<Map<String, String>> settingsItems;

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The index is stored as a string in the row map and parsed here, so a non-numeric value would
    // throw NumberFormatException.
    Integer configIndex = Integer.valueOf(settingsItems.get(position).get("configIndex"));

    // While call features are locked, index 17 opens the upgrade flow instead of its screen.
    if (configIndex.intValue() == 17 && !CallFeatures.isUnlocked()) {
      KeyboardUtils.launchUpgrade(this);
    } else {
      // Opening index 110 first clears the highlight flag in ConfigHelper.
      if (configIndex.intValue() == 110) {
        ConfigHelper.setHighlighted(false);
      }
      SettingsNavigator.open(this, configIndex.intValue());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    Toolbar toolbar = findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ActionBarHelper.initActionBar(ab, this);
    }

    settingsItems = SettingsMenu.getSettingsItems();

    settingsAdapter = new SettingsAdapter(this, R.layout.settins_list_item, settingsItems);

    ListView listView = findViewById(R.id.settings_list);
    listView.setAdapter(settingsAdapter);
    listView.setOnItemClickListener(this);
    ListViewStyler.apply(this, listView);

    colorsReceiver = new ColorsChangedReceiver();
    // This registration pairs with unregisterReceiver in onDestroy.
    registerReceiver(colorsReceiver, new IntentFilter("com.valnorel.android.util.themeframework.ColorsChanged"));

    if (DebugFlags.isDebugEnabled()) {
      Logger.log("SettingsActivity", "onCreate");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (DebugFlags.isDebugEnabled()) {
      Logger.log("SettingsActivity", "onResume");
    }
    // Rebinds every row from the current item data each time the screen returns to the foreground.
    settingsAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.unregisterReceiver(colorsReceiver);
    if (DebugFlags.isDebugEnabled()) {
      Logger.log("SettingsActivity", "onDestroy");
    }
  }

  /**
   * Recreates the activity so its views are rebuilt with the new colors, but only after checking
   * that the broadcast carries the colors-changed action.
   */
  public class ColorsChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (action != null && action.equals("com.valnorel.android.util.themeframework.ColorsChanged")) {
        recreate();
      }
    }
  }

}
