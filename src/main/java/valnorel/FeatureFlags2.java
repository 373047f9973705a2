package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the settings list and the flags that decide what the settings screens offer.
 */
public class FeatureFlags2 {

    /** Settings index and title of each row, in list order. */
    private static final int[][] SETTINGS_ITEMS = {
            {101, R.string.pref_title_general},
            {115, R.string.pref_title_calls},
            {116, R.string.config_label_incoming_calls},
            {105, R.string.pref_title_connectivity},
            {109, R.string.pref_title_video},
            {108, R.string.pref_title_security},
            {107, R.string.pref_title_contacts},
            {117, R.string.pref_title_bluetooth},
            {113, R.string.config_label_customize},
            {106, R.string.pref_title_advanced},
            {104, R.string.config_label_diagnostic},
            {17, R.string.pref_title_premium_features},
    };

    private FeatureFlags2() {}

    /**
     * Each row is a map with the keys "configIndex" and "title"; the rows config 2003 lists are
     * left out, and Video where video is not supported.
     */
    public static List<Map<String, String>> getSettingsItems() {
        Context context = ValnorelApp.getContext();
        List<String> hidden = ConfigFactory.getInstance().getStringList(2003);
        List<Map<String, String>> items = new ArrayList<>();
        for (int[] item : SETTINGS_ITEMS) {
            String index = String.valueOf(item[0]);
            if (hidden.contains(index) || (item[0] == 109 && !CallFeatures.isVideoSupported())) {
                continue;
            }
            HashMap<String, String> row = new HashMap<>();
            row.put("configIndex", index);
            row.put("title", context.getString(item[1]));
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
