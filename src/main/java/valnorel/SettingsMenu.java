package valnorel;

import android.content.Context;
import android.util.SparseIntArray;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the settings list and the flags that decide what the settings screens offer.
 */
public class SettingsMenu {

    private static final SparseIntArray TITLES = new SparseIntArray();

    static {
        TITLES.put(17, R.string.pref_title_premium_features);
        TITLES.put(101, R.string.pref_title_general);
        TITLES.put(102, R.string.pref_title_accounts);
        TITLES.put(104, R.string.config_label_diagnostic);
        TITLES.put(105, R.string.pref_title_connectivity);
        TITLES.put(106, R.string.pref_title_advanced);
        TITLES.put(107, R.string.pref_title_contacts);
        TITLES.put(108, R.string.pref_title_security);
        TITLES.put(109, R.string.pref_title_video);
        TITLES.put(110, R.string.pref_title_call_recordings);
        TITLES.put(113, R.string.config_label_customize);
        TITLES.put(115, R.string.pref_title_calls);
        TITLES.put(116, R.string.config_label_incoming_calls);
        TITLES.put(117, R.string.pref_title_bluetooth);
    }

    private SettingsMenu() {}

    /**
     * The rows listed in config 2003, each a map with the keys "configIndex" and "title"; Video
     * only where video is supported.
     */
    public static List<Map<String, String>> getSettingsItems() {
        Context context = ValnorelApp.getContext();
        List<Map<String, String>> items = new ArrayList<>();
        for (String index : ConfigFactory.getInstance().getStringList(2003)) {
            int title = TITLES.get(Integer.parseInt(index));
            if (title == 0 || (index.equals("109") && !CallFeatures.isVideoSupported())) {
                continue;
            }
            HashMap<String, String> row = new HashMap<>();
            row.put("configIndex", index);
            row.put("title", context.getString(title));
            items.add(row);
        }
        return items;
    }

    public static boolean isSettingsAvailable(Context context) {
        return !getSettingsItems().isEmpty();
    }

    /**
     * Upgrades can be bought while in-app purchases are on (config 2408).
     */
    public static boolean isUpgradeAvailable() {
        return ConfigFactory.getInstance().getBoolean(2408);
    }
}
