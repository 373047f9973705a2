/*
 * Clears the stored TLS certificates in AppDatabase on click, then shows a confirmation dialog in
 * the hosting activity; init registers the click listener after the base initialisation.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import com.valnorel.android.preferences.api.PreferenceWrapper;
import com.zoiperpremium.android.app.R;

import valnorel.AppDatabase;
import valnorel.AccountsHelper;
import valnorel.ActionDialog;
import valnorel.ConfirmationDialog;

public final class TlsClearCertificateList extends PreferenceWrapper
        implements Preference.OnPreferenceClickListener {

  public TlsClearCertificateList(Context context) {
    super(context);
  }

  public TlsClearCertificateList(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TlsClearCertificateList(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    AppDatabase.getInstance().clearTlsCertificates();
    showClearedDialog();

    // Returning false leaves the click unconsumed for any further Preference click handling.
    return false;
  }

  @Override
  public void init() {
    super.init();
    setOnPreferenceClickListener(this);
  }

  private void showClearedDialog() {
    // AccountsHelper.getActivity resolves the AppCompatActivity from the preference's context; its
    // fragment manager hosts the dialog under a fixed tag.
    final AppCompatActivity activity = AccountsHelper.getActivity(getContext());
    final ActionDialog dialog = new ConfirmationDialog("ClearedTlsCertificationCachedFragment");

    dialog.getInfoContainer().setMessage(activity.getString(R.string.tls_clear_cert_list_dialog_msg));

    final FragmentManager fragmentManager = activity.getSupportFragmentManager();
    dialog.show(fragmentManager);
  }
}
