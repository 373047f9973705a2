package valnorel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.zoiperpremium.android.app.R;

/**
 * Soft keyboard and small user-facing helpers shared by the screens.
 */
public class KeyboardUtils {

    public static void showSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Told when a restricted account is picked; such accounts cannot become the current one.
     */
    public static void showRestrictedAccountNotice(Activity activity) {
        Toast.makeText(activity, R.string.restricted_account_notice, Toast.LENGTH_LONG).show();
    }

    /**
     * The premium features screen, where the locked features are bought.
     */
    public static void launchUpgrade(Activity activity) {
        activity.startActivity(new Intent(activity, PremiumFeaturesActivity.class));
    }

    /**
     * Asks for the storage permission the recordings list reads its files with.
     */
    public static void requestStorage(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
    }
}
