package valnorel;

import android.app.Activity;
import android.widget.Toast;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.List;

/**
 * Features the build or the licence withholds. Without a licence only the first accounts (as many
 * as config 2411 allows, 0 = all) can be used; QR provisioning needs its scheme (config 2501).
 */
public class FeatureRestrictions {

    public static boolean isRestricted(CoreAccount account) {
        int allowed = ConfigFactory.getInstance().getInt(2411);
        if (allowed == 0 || ValnorelApp.getInstance().hasAnyLicense()) {
            return false;
        }
        List<? extends CoreAccount> accounts = AccountManager.getInstance().getAccounts();
        for (int i = 0; i < accounts.size() && i < allowed; i++) {
            if (accounts.get(i).getAccountId() == account.getAccountId()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isQrRestricted() {
        return ConfigFactory.getInstance().getString(2501).isEmpty();
    }

    public static void showQrRestrictedNotice(Activity activity) {
        Toast.makeText(activity, R.string.qr_restricted_notice, Toast.LENGTH_LONG).show();
    }
}
