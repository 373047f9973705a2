/*
 * Clears the certificate cache held by AppDatabase when the preference is clicked, then shows a
 * confirmation dialog with a fixed fragment tag in the hosting activity. The click listener is
 * registered in init, after the base initialisation.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.valnorel.android.preferences.api.PreferenceWrapper;
import com.zoiperpremium.android.app.R;

import valnorel.AppDatabase;
import valnorel.AccountsHelper;
import valnorel.ActionDialog;
import valnorel.ConfirmationDialog;

public class ClearCertificationCache extends PreferenceWrapper
        implements Preference.OnPreferenceClickListener {

  public ClearCertificationCache(Context context) {
    super(context);
  }

  public ClearCertificationCache(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ClearCertificationCache(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    final Context context = getContext();

    // The cache is cleared before the dialog is built, so the confirmation appears only after
    // clearCertificateCache returns.
    AppDatabase.getInstance().clearCertificateCache();

    final ActionDialog dialog = new ConfirmationDialog("CleardCertificationCacheFragment");

    dialog.getInfoContainer().setMessage(context.getString(R.string.trusted_ssl_certificates_list_dialog_msg));

    final AppCompatActivity activity = AccountsHelper.getActivity(context);
    dialog.show(activity.getSupportFragmentManager());

    // Returning false reports the click as not handled, leaving any further click handling of
    // Preference in place.
    return false;
  }

  @Override
  public void init() {
    super.init();
    setOnPreferenceClickListener(this);
  }
}
