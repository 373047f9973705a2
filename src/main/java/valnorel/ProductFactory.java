/*
 * Maps sku strings to concrete Product subclasses and builds product and item lists from two
 * integer config bitmasks. Each product has a bit value: 1 codec_g729, 2 codec_h264, 4
 * valnorel_gold, 8 valnorel_monthly, 16 valnorel_annual, 32 combo_monthly, 64 combo_yearly. A
 * product is available only when its bit is set in config 2402. The lists named unowned hold
 * available products whose bit is also set in config 2409. getActiveItems instead offers available
 * products whose 2409 bit is clear and whose stored status is valid. Each lookup and each list
 * builds new product instances.
 */
package valnorel;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class ProductFactory {

    /**
     * Wraps the billing Purchase and resolves its sku through fromSku, so the same availability
     * checks and exceptions apply.
     */
    public static Product fromPurchase(final Purchase purchase) {
        PurchaseInfo info = new GooglePurchaseInfo(purchase);
        if (DebugFlags.isEnabled()) {
            Logger.log("PFactory", "of ");
        }
        return fromSku(info.getSku());
    }

    public static Product fromSku(final String sku) {
        // This is a substring match, so any sku containing "valnorel_gold" maps to gold before the
        // exact cases below.
        if (sku.contains("valnorel_gold")) {
            // Availability is checked on this substring path as well, so an unavailable gold sku
            // throws here.
            if (isUnavailable(4)) {
                throw new IllegalArgumentException("ValnorelGold is not available");
            }
            return new GoldProduct();
        }
        // Each exact case throws IllegalArgumentException when its bit is clear in config 2402;
        // for example, valnorel_annual throws when bit 16 is clear.
        switch (sku) {
            case "codec_g729":
                if (isUnavailable(1)) {
                    throw new IllegalArgumentException("G729 is not available");
                }
                return new G729Product();
            case "codec_h264":
                if (isUnavailable(2)) {
                    throw new IllegalArgumentException("H264 is not available");
                }
                return new H264Product();
            case "valnorel_gold":
                if (isUnavailable(4)) {
                    throw new IllegalArgumentException("ValnorelGold is not available");
                }
                return new GoldProduct();
            case "valnorel_annual":
                if (isUnavailable(16)) {
                    throw new IllegalArgumentException("PushYearlySubscriptionProduct is not available");
                }
                return new YearlySubscriptionProduct();
            case "valnorel_monthly":
                if (isUnavailable(8)) {
                    throw new IllegalArgumentException("PushMonthlySubscriptionProduct is not available");
                }
                return new PushMonthlyProduct();
            case "combo_yearly":
                if (isUnavailable(64)) {
                    throw new IllegalArgumentException("ComboYearlySubscriptionProduct is not available");
                }
                return new ComboYearlyProduct();
            case "combo_monthly":
                if (isUnavailable(32)) {
                    throw new IllegalArgumentException("ComboMonthlySubscriptionProduct is not available");
                }
                return new ComboMonthlyProduct();


            // Unknown skus throw the same exception type as unavailable ones, so a caller cannot
            // tell the two apart by type.
            default:
                throw new IllegalArgumentException("Product with this " + sku + " sku does not exist. ");
        }
    }

    /**
     * Keeps the order G729, H264, gold, and includes a product only when it is available and its
     * bit is set in config 2409.
     */
    public static List<Product> getUnownedOneTime() {
        List<Product> products = new ArrayList<>();
        if (!isUnownedAllowed(1)) {
            products.add(new G729Product());
        }
        if (!isUnownedAllowed(2)) {
            products.add(new H264Product());
        }
        if (!isUnownedAllowed(4)) {
            products.add(new GoldProduct());
        }
        return products;
    }

    /**
     * Adds at most one ComboFeatureItem and one PremiumFeatureItem, then one item per included
     * one-time product. Gold is wrapped in ValnorelGoldItem and the others in PurchasableProduct.
     */
    public static List<ProductItem> getItems() {
        List<ProductItem> items = new ArrayList<>();
        List<Product> unownedCombo = getUnownedCombo();
        List<Product> unownedPush = getUnownedPush();
        List<Product> unownedOneTime = getUnownedOneTime();
        if (!unownedCombo.isEmpty()) {
            items.add(new ComboFeatureItem());
        }
        if (!unownedPush.isEmpty()) {
            items.add(new PremiumFeatureItem());
        }
        if (!unownedOneTime.isEmpty()) {
            for (Product product : unownedOneTime) {
                if (product instanceof GoldProduct) {
                    items.add(new ValnorelGoldItem(product));
                } else {
                    items.add(new PurchasableProduct(product));
                }
            }
        }
        return items;
    }

    public static List<Product> getUnownedPush() {
        List<Product> products = new ArrayList<>();
        if (!isUnownedAllowed(8)) {
            products.add(new PushMonthlyProduct());
        }
        if (!isUnownedAllowed(16)) {
            products.add(new YearlySubscriptionProduct());
        }
        return products;
    }

    public static List<Product> getUnownedCombo() {
        List<Product> products = new ArrayList<>();
        if (!isUnownedAllowed(32)) {
            products.add(new ComboMonthlyProduct());
        }
        if (!isUnownedAllowed(64)) {
            products.add(new ComboYearlyProduct());
        }
        return products;
    }

    public static List<ProductItem> getActiveItems() {
        List<ProductItem> products = new ArrayList<>();
        List<Product> comboProducts = getComboProducts();
        List<Product> pushProducts = getPushProducts();
        // The combo item needs at least one available combo product, no available combo product
        // with its 2409 bit set, and at least one valid status. The break keeps it to a single
        // item; the push block below follows the same rule.
        if (!(comboProducts.isEmpty() || isComboUnowned())) {
            for (Product comboProduct : comboProducts) {
                if (comboProduct.isValid2()) {
                    products.add(new ComboFeatureItem());
                    break;
                }
            }
        }
        if (!(pushProducts.isEmpty() || isPushUnowned())) {
            for (Product pushProduct : pushProducts) {
                if (pushProduct.isValid2()) {
                    products.add(new PremiumFeatureItem());
                    break;
                }
            }
        }
        // One-time products here must be available with their 2409 bit clear, the opposite of
        // getUnownedOneTime. Each valid one becomes a PurchasableProduct, gold included.
        List<Product> oneTimeProducts = new ArrayList<>();
        if (!isUnavailable(1) && isUnownedAllowed(1)) {
            oneTimeProducts.add(new G729Product());
        }
        if (!isUnavailable(2) && isUnownedAllowed(2)) {
            oneTimeProducts.add(new H264Product());
        }
        if (!isUnavailable(4) && isUnownedAllowed(4)) {
            oneTimeProducts.add(new GoldProduct());
        }
        if (!oneTimeProducts.isEmpty()) {
            for (Product product : oneTimeProducts) {
                if (product.isValid2()) {
                    products.add(new PurchasableProduct(product));
                }
            }
        }

        return products;
    }


    /**
     * Lists every available one-time product, regardless of config 2409.
     */
    public static List<Product> getOneTimeProducts() {
        List<Product> products = new ArrayList<>();
        if (!isUnavailable(1)) {
            products.add(new G729Product());
        }
        if (!isUnavailable(2)) {
            products.add(new H264Product());
        }
        if (!isUnavailable(4)) {
            products.add(new GoldProduct());
        }
        return products;
    }

    public static List<Product> getPushProducts() {
        List<Product> products = new ArrayList<>();
        if (!isUnavailable(8)) {
            products.add(new PushMonthlyProduct());
        }
        if (!isUnavailable(16)) {
            products.add(new YearlySubscriptionProduct());
        }
        return products;
    }

    public static List<Product> getComboProducts() {
        List<Product> products = new ArrayList<>();
        if (!isUnavailable(32)) {
            products.add(new ComboMonthlyProduct());
        }
        if (!isUnavailable(64)) {
            products.add(new ComboYearlyProduct());
        }
        return products;
    }

    public static ComboYearlyProduct newComboYearly() {
        return new ComboYearlyProduct();
    }

    public static ComboMonthlyProduct newComboMonthly() {
        return new ComboMonthlyProduct();
    }

    public static YearlySubscriptionProduct newPushYearly() {
        return new YearlySubscriptionProduct();
    }

    public static PushMonthlyProduct newPushMonthly() {
        return new PushMonthlyProduct();
    }

    // A product is unavailable when its bit is not set in config value 2402.
    public static boolean isUnavailable(int flag) {
        // For example, with 2402 equal to 13 (binary 1101), flags 1, 4 and 8 are available, and
        // isUnavailable(2) returns true because 13 & 2 is 0.
        Integer unavailable = ConfigFactory.getInstance().getInteger(2402);
        return (unavailable & flag) == 0;
    }

    // True for unavailable products and for products whose bit is not set in config value 2409.
    public static boolean isUnownedAllowed(int flag) {
        if (isUnavailable(flag)) {
            return true;
        }
        // With flag 4 available and 2409 equal to 6, 6 & 4 is 4, so this returns false and
        // getUnownedOneTime includes GoldProduct; with 2409 equal to 2 it returns true.
        Integer notOwned = ConfigFactory.getInstance().getInteger(2409);
        return (notOwned & flag) == 0;
    }

    /**
     * True when either combo bit, 64 or 32, is set in config 2402.
     */
    public static boolean isComboAvailable() {
        return !isUnavailable(64) || !isUnavailable(32);
    }

    /**
     * True when either combo product is available and also has its bit set in config 2409;
     * isPushUnowned applies the same test to bits 16 and 8.
     */
    public static boolean isComboUnowned() {
        return !isUnownedAllowed(64) || !isUnownedAllowed(32);
    }

    public static boolean isPushUnowned() {
        return !isUnownedAllowed(16) || !isUnownedAllowed(8);
    }
}
