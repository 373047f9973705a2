/*
 * Deletes every pinned contact from PinnedContactsStore on click and confirms with a toast; init
 * registers the click listener after the base initialisation.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.valnorel.android.preferences.api.PreferenceWrapper;
import com.zoiperpremium.android.app.R;

import valnorel.PinnedContactsStore;
import valnorel.ToastHelper;

public final class ClearPinnedContactsPreference extends PreferenceWrapper
        implements Preference.OnPreferenceClickListener {

  public ClearPinnedContactsPreference(Context context) {
    super(context);
  }

  public ClearPinnedContactsPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ClearPinnedContactsPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    PinnedContactsStore.deleteAll();
    ToastHelper.showToast(R.string.toast_pinned_contacts_cleared);
    // Returning true marks the click as handled, so Preference does no further click handling.
    return true;
  }

  @Override
  public void init() {
    super.init();
    setOnPreferenceClickListener(this);
  }
}
