/*
 * Defines the monthly combo subscription: its SKU, resource texts, a price and a status. A new
 * status and a new controller are made on each request. The status is an anonymous
 * SubscriptionStatus that reuses the product's SKU but has its own store key.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * The monthly combo plan: push service and gold together.
 */
public class ComboMonthlyProduct extends SubscriptionProduct {

    @Override
    public ProductStatus getStatus() {
        // Bound to a fresh ComboProductController on every call. Its getSku defers to the product,
        // so both always report the same SKU.
        return new SubscriptionStatus(getController()) {
            @Override
            protected String getStoreKey() {
                return "cs_monthly";
            }

            @Override
            protected String getSku() {
                return ComboMonthlyProduct.this.getSku();
            }
        };
    }

    @Override
    public ProductController getController() {
        return new ComboProductController();
    }

    @Override
    public Price getPrice(Context context) {
        return ProductHelper.getPriceOrDefault(context, getSku(), R.string.label_combo_subs_price_monthly);
    }

    @Override
    public Price getMonthlyPriceInfo(Context context) {
        // The plan bills monthly, so the monthly price is the plain price.
        return getPrice(context);
    }

    @Override
    protected String getStoreKey() {
        // Differs from the cs_monthly key that the status uses.
        return "combo_monthlyf";
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_combo_monthly_subscription;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.label_combo_monthly_subscription_description;
    }

    @Override
    public String getSku() {
        return "combo_monthly";
    }
}
