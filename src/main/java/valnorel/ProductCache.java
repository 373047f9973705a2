/*
 * Keeps a lazily created singleton cache of store product data, filled from billing sku queries.
 * loadSkuDetails picks a sku list and sku type from a Product.PurchaseType, clears the ProductData
 * cache and asks LocalBillingManager for details. The asynchronous reply goes through
 * handleSkuDetails, which fills both maps and then calls the caller's listener. getProduct reads
 * the ProductData map, so prices and trial periods exist only after a successful reply. refresh
 * queries all three purchase types with a listener that only logs.
 */
package valnorel;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductCache {
    /**
     * Collects the SkuDetails from every successful reply. Entries are added or replaced but never
     * removed here, so a listener also sees skus from earlier loads.
     */
    private Map<String, SkuDetails> skuDetailsMap;
    /**
     * ProductData by sku, emptied at the start of each load and refilled by the reply;
     * ProductHelper reads it for prices and trial periods.
     */
    private Map<String, ProductData> cache;
    private static ProductCache instance;

    private ProductCache() {
        skuDetailsMap = new HashMap<>();
        cache = new HashMap<>();
    }

    /**
     * A sku absent from the cache, including while a load is pending, raises
     * ProductNotFoundException instead of returning null.
     */
    public synchronized ProductData getProduct(String sku) throws ProductNotFoundException {
        ProductData data;
        data = cache.get(sku);
        if (data == null) {
            throw new ProductNotFoundException("Product data with this sku is not found.");
        }
        return data;
    }

    public synchronized void putProduct(String sku, ProductData data) {
        cache.put(sku, data);
    }

    /**
     * Starts one query per PurchaseType. Each call clears the cache, so the entries for each type
     * come back only as that type's reply arrives.
     */
    public synchronized void refresh(final Context context) {
        Product.PurchaseType[] purchaseTypes = Product.PurchaseType.values();
        for (int i = 0; i < purchaseTypes.length; i++) {
            Product.PurchaseType purchaseType = purchaseTypes[i];
            getInstance().loadSkuDetails(context, purchaseType, new LoggingSkuListener());
        }
    }

    public synchronized void loadSkuDetails(final Context context, Product.PurchaseType purchaseType, final SkuDetailsRetrievedListener listener) {
        // When config boolean 2408 is false, the method returns before clearing, so the listener
        // is not called and the old cache stays.
        if (!ConfigFactory.getInstance().getBoolean(2408)) {
            if (DebugFlags.isEnabled()) {
                Logger.log("ProductCache", "Rebuild: In app purchase not enabled");
            }
            return;
        }
        cache.clear();
        List<String> skuList = new ArrayList<>();
        final String skuType;
        // For example, SUBS_PUSH queries valnorel_annual and valnorel_monthly as subscriptions.
        // The default branch is reached only by an enum constant that has no case here.
        switch (purchaseType) {
            case ONE_TIME:
                skuType = BillingClient.SkuType.INAPP;
                skuList.add("codec_g729");
                skuList.add("codec_h264");
                skuList.add("valnorel_gold");
                break;
            case SUBS_PUSH:
                skuType = BillingClient.SkuType.SUBS;
                skuList.add("valnorel_annual");
                skuList.add("valnorel_monthly");
                break;
            case SUBS_COMBO:
                skuType = BillingClient.SkuType.SUBS;
                skuList.add("combo_yearly");
                skuList.add("combo_monthly");
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + purchaseType);
        }
        LocalBillingManager billingManager = LocalBillingManager.getInstance(context);
        billingManager.querySkuDetails(skuList, skuType, (billingResult, detailsList) -> {
            handleSkuDetails(listener, billingResult, detailsList);
        });

    }

    private void handleSkuDetails(final SkuDetailsRetrievedListener listener, final BillingResult billingResult, final List<SkuDetails> detailsList) {
        // A non-OK reply is dropped without calling the listener, so a caller such as
        // Product.launchPurchaseFlow gets no callback at all.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (DebugFlags.isEnabled()) {
                Logger.log("ProductCache", "BillingResponseCode other");
            }

            return;
        }
        if (DebugFlags.isEnabled()) {
            Logger.log("ProductCache", "DetailsList size " + detailsList.size());
        }


        // Each SkuDetails is copied field by field into a new ProductData and is also kept as is;
        // both are stored under its sku.
        for (SkuDetails details : detailsList) {

            ProductData productData = new ProductData();
            productData.description = details.getDescription();
            productData.title = details.getTitle();
            productData.price = details.getPrice();
            productData.priceAmountMicros = details.getPriceAmountMicros();
            productData.priceCurrencyCode = details.getPriceCurrencyCode();
            productData.originalJson = details.getOriginalJson();
            productData.freeTrialPeriod = details.getFreeTrialPeriod();
            putProduct(details.getSku(), productData);
            skuDetailsMap.put(details.getSku(), details);
        }

        listener.onSkuDetailsRetrieved(skuDetailsMap);
    }


    /**
     * Creates the single instance on first use; every later call returns that same object.
     */
    public static ProductCache getInstance() {
        if (instance == null) {
            createInstance();
        }

        return instance;
    }

    private static void createInstance() {
        instance = new ProductCache();
    }

    public interface SkuDetailsRetrievedListener {
        void onSkuDetailsRetrieved(final Map<String, SkuDetails> skuDetailsMap);
    }

    static class LoggingSkuListener implements ProductCache.SkuDetailsRetrievedListener {
        private LoggingSkuListener() {}

        @Override
        public void onSkuDetailsRetrieved(final Map<String, SkuDetails> skuDetailsMap) {
            if (DebugFlags.isEnabled()) {
                Logger.log("ProductCache", "ValnorelApp SkuDetails: " + skuDetailsMap);
            }
        }
    }


}
