/*
 * Turns cached store data into display values and falls back to string resources when ProductCache
 * has no entry for a sku. It also logs analytics events named after a product's sku. The price
 * helpers wrap text in StaticPrice, and getTrialPeriod returns a day count as a string. Only
 * static members are exposed, and the constructor is private.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProductHelper {

    private ProductHelper() {

    }

    /**
     * The cached formatted price is used as is; on a cache miss, the fromRes string is shown
     * instead.
     */
    public static Price getPriceOrDefault(Context context, String sku, int fromRes) {
        ProductCache productCache = ProductCache.getInstance();
        Price price;
        try {
            ProductData product = productCache.getProduct(sku);
            price = new StaticPrice(product.price);
        } catch (ProductNotFoundException e) {
            String defValue = context.getString(fromRes);
            price = new StaticPrice(defValue);
        }
        return price;
    }

    public static String getTrialPeriod(Context context, String sku) {
        ProductCache productCache = ProductCache.getInstance();
        // A null context falls back to the application context. If that is also null and the cache
        // misses, the result is an empty string.
        Context appContext = context == null ? ValnorelApp.getContext() : context;
        String period;
        try {
            ProductData product = productCache.getProduct(sku);
            period = parseTrialDays(product.freeTrialPeriod);
        } catch (ProductNotFoundException e) {
            period = appContext != null ? appContext.getString(R.string.default_trial_period) : "";
        }
        return period;
    }

    // Converts a period such as "P1W" or "P3D" into a number of days.
    private static String parseTrialDays(String trialPeriod) {
        int days = 0;
        // The year, week and day parts are each optional and add 365, 7 and 1 days per unit; "P1Y"
        // gives 365. Text that does not start with P finds no match and yields "0".
        Pattern pattern = Pattern.compile("^P((\\d)*Y)?((\\d)*W)?((\\d)*D)?");
        Matcher matcher = pattern.matcher(trialPeriod);
        while (matcher.find()) {
            if (matcher.group(1) != null && matcher.group(2) != null) {
                days += Integer.valueOf(matcher.group(2)) * 365;
            }
            if (matcher.group(3) != null && matcher.group(4) != null) {
                days += Integer.valueOf(matcher.group(4)) * 7;
            }
            if (matcher.group(5) != null && matcher.group(6) != null) {
                days += Integer.valueOf(matcher.group(6));
            }
        }
        return String.valueOf(days);
    }

    public static Price getMonthlyPrice(Context context, String sku, int defaultStringRes) {
        ProductCache productCache = ProductCache.getInstance();
        Price price;
        try {
            ProductData product = productCache.getProduct(sku);
            // Divides the yearly micros by 12 using integer math before scaling. For example,
            // 29,990,000 becomes 2,499,166, then 2.499166, which formats as "2.5" with no currency
            // symbol.
            float value = (product.priceAmountMicros / 12L) / 1000000f;
            String formatted = new DecimalFormat("#.##").format(value);
            price = new StaticPrice(formatted);
        } catch (ProductNotFoundException e) {
            String defValue = context.getString(defaultStringRes);
            price = new StaticPrice(defValue);
        }
        return price;
    }

    public static boolean skuMatches(String sku1, Product product2) {
        // Containment rather than equality, so any sku1 that contains the product's sku matches,
        // as in the gold check of ProductFactory.fromSku.
        return sku1.contains(product2.getSku());
    }

    public static void logClicked(Context context, Product product) {
        Analytics.logEvent(context, product.getSku() + "_clicked");
    }

    public static void logPurchased(Context context, Product product) {
        Analytics.logEvent(context, product.getSku() + "_purchased");
    }

    public enum PurchaseState {
        PENDING,
        RECEIVED,
        TRIAL,
        DEFERRED,
        UNSPECIFIED
    }
}
