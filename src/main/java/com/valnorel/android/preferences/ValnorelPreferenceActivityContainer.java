/*
 * Hosts one preference fragment below a toolbar, chosen by the integer "PreferenceFragmentTag"
 * extra. onCreate passes that index to showFragment only on a first start, because the fragment
 * manager restores the fragment on recreation. The back key and the toolbar home button are not
 * handled here: both go only to BackPressListener instances registered through addBackListener, so
 * closing the activity is up to them. Nested preference screens open in place inside the current
 * fragment.
 */
package com.valnorel.android.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.List;

import valnorel.ActionBarHelper;
import valnorel.NumberRewritingFragment;
import valnorel.AdvancedPreferencesFragment;
import valnorel.GeneralPreferencesFragment;
import valnorel.BluetoothPreferencesFragment;
import valnorel.CallsPreferencesFragment;
import valnorel.ColorPickerPreferencesFragment;
import valnorel.ConnectivityPreferencesFragment;
import valnorel.ContactsPreferenceFragment;
import valnorel.CustomizePreferenceFragment;
import valnorel.DiagnosticPreferenceFragment;
import valnorel.IaxPreferenceFragment;
import valnorel.IncomingCallsPreferenceFragment;
import valnorel.VideoPreferencesFragment;
import valnorel.SipPreferencesFragment;
import valnorel.SecurityPreferencesFragment;

public class ValnorelPreferenceActivityContainer extends BaseAppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

  private List<ValnorelPreferenceActivityContainer.BackPressListener> backListeners = new ArrayList<>();

  @Override
  public void onBackPressed() {
    notifyBackListeners();
  }

  public void addBackListener(ValnorelPreferenceActivityContainer.BackPressListener listener) {
    backListeners.add(listener);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_valnorel_preference_container);

    Intent intent = getIntent();
    // A missing extra reads as 0, which matches no case in showFragment and leaves the container
    // empty.
    int preferenceIndex = intent.getIntExtra("PreferenceFragmentTag", 0);

    // On recreation the fragment manager restores the earlier fragment itself; replacing it again
    // would throw away that restored fragment.
    if (savedInstanceState == null) {
      showFragment(preferenceIndex);
    }

    Toolbar toolbar = findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);

    ActionBar ab = getSupportActionBar();
    ActionBarHelper.initActionBar(ab, this);
  }

  @Override
  public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
    // Swaps the nested screen into the fragment that asked for it instead of starting a new
    // fragment; returning true tells the preference library that the request was handled.
    preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The home button acts like the back key and consumes the event.
        notifyBackListeners();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Maps each screen index to a new fragment that replaces whatever is in the container; an index
   * with no case, such as 0, leaves the container unchanged.
   */
  private void showFragment(int preferenceIndex) {
    switch (preferenceIndex) {
      case 101:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new GeneralPreferencesFragment()).commit();
        break;
      case 105:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new ConnectivityPreferencesFragment()).commit();
        break;
      case 115:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new CallsPreferencesFragment()).commit();
        break;
      case 116:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new IncomingCallsPreferenceFragment()).commit();
        break;
      case 108:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new SecurityPreferencesFragment()).commit();
        break;
      case 106:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new AdvancedPreferencesFragment()).commit();
        break;
      case 107:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new ContactsPreferenceFragment()).commit();
        break;
      case 104:
        // The diagnostic and number rewriting fragments also get a tag, which lets them be looked
        // up with findFragmentByTag.
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new DiagnosticPreferenceFragment(), "DiagnosticPreferenceFragment").commit();
        break;
      case 117:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new BluetoothPreferencesFragment()).commit();
        break;
      case 109:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new VideoPreferencesFragment()).commit();
        break;
      case 113:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new CustomizePreferenceFragment()).commit();
        break;
      case 114:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new ColorPickerPreferencesFragment()).commit();
        break;
      case 111:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new SipPreferencesFragment()).commit();
        break;
      case 112:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new IaxPreferenceFragment()).commit();
        break;
      case 103:
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, new NumberRewritingFragment(), "AccountNumberRewritingPreferencesFragment").commit();
        break;
    }
  }

  /**
   * Calls onBack on each listener in the order they were added.
   */
  private void notifyBackListeners() {
    for (ValnorelPreferenceActivityContainer.BackPressListener listener : backListeners) {
      listener.onBack();
    }
  }

  /**
   * Callback that receives both the back key and the toolbar home button.
   */
  public interface BackPressListener {
    void onBack();
  }

}
