package valnorel;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Remembers, per subscription sku, that the user has subscribed at least once. The mark stays
 * after the subscription ends.
 */
public final class SubscriptionManager {

    private SubscriptionManager() {
    }

    public static void markSubscribed(String sku) {
        ValnorelApp.getInstance().getPrefs().edit().putBoolean(getKey(sku), true).apply();
    }

    public static boolean isSubscribed(String sku) {
        return ValnorelApp.getInstance().getPrefs().getBoolean(getKey(sku), false);
    }

    private static String getKey(String sku) {
        return "subscribed_" + sku;
    }
}
