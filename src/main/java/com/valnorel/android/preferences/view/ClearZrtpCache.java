/*
 * Clears the ZRTP cache on click, but only while PollEventsService is running; otherwise nothing
 * is deleted and a dialog with the not-running message is shown instead. init enables the
 * preference only when CallFeatures reports the cache as available. deleteCache detaches the
 * engine from its cache path, deletes the file under the storage base path and then points the
 * engine back at the same path.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.preferences.api.PreferenceWrapper;
import com.zoiperpremium.android.app.R;

import java.io.File;

import valnorel.AccountException;
import valnorel.AccountsHelper;
import valnorel.ActionDialog;
import valnorel.CallFeatures;
import valnorel.ConfirmationDialog;
import valnorel.PhoneUtils;
import valnorel.StoragePathsKt;
import valnorel.VoipContext;

public final class ClearZrtpCache extends PreferenceWrapper
        implements Preference.OnPreferenceClickListener {

  public ClearZrtpCache(Context context) {
    super(context);
  }

  public ClearZrtpCache(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ClearZrtpCache(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    final Context context = getContext();
    final AppCompatActivity activity = AccountsHelper.getActivity(context);
    final ActionDialog dialog;
    final FragmentManager fragmentManager;

    // Deletion happens only while the service runs; each branch shows its dialog under its own
    // fragment tag.
    if (PollEventsService.isRunning()) {
      deleteCache();
      dialog = new ConfirmationDialog("ClearedZrtpCertifCacheFragment");
      dialog.getInfoContainer().setMessage(activity.getString(R.string.zrtp_cache_clear_dialog_msg));
      fragmentManager = activity.getSupportFragmentManager();
      dialog.show(fragmentManager);
    } else {
      dialog = new ConfirmationDialog("ClearedZrtpCertifCacheFailedFragment");
      dialog.getInfoContainer().setMessage(activity.getString(R.string.zrtp_cache_clear_service_not_running_dialog_msg));
      fragmentManager = activity.getSupportFragmentManager();
      dialog.show(fragmentManager);
    }

    return false;
  }

  @Override
  public void init() {
    super.init();

    setOnPreferenceClickListener(this);
    setEnabled(CallFeatures.isZrtpCacheAvailable());
  }

  private void deleteCache() {
    try {
      final VoipContext vctx = VoipContext.getInstance();
      final String root = StoragePathsKt.getStoragePaths().getBasePath();
      // Joined without a separator, as VoipContext builds the engine's cache path.
      final String cache = root + "cache";

      // The engine's cache path is emptied before the file is deleted and restored afterwards, so
      // the deletion takes place while the engine has no cache path set.
      vctx.setCachePath("");

      new File(cache).delete();

      vctx.setCachePath(cache);
    } catch (AccountException e) {
      PhoneUtils.handleException("ClearZrtpCache", e);
    }
  }
}
