/*
 * Describes the yearly combo subscription to the store and UI layers. Its status, prices and
 * labels all key off the SKU that getSku returns. getStatus builds an anonymous SubscriptionStatus
 * whose SKU forwards back to this product, so changing getSku changes the status lookup and both
 * price lookups together.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

/**
 * The yearly combo plan: push service and gold together.
 */
public class ComboYearlyProduct extends SubscriptionProduct {

    @Override
    public ProductStatus getStatus() {
        // A new status object and a new ComboProductController are made on every call, and nothing
        // is cached.
        return new SubscriptionStatus(getController()) {
            @Override
            protected String getStoreKey() {
                return "cs";
            }

            @Override
            protected String getSku() {
                // The qualified this refers to the enclosing product, not the anonymous status, so
                // the call does not recurse into itself.
                return ComboYearlyProduct.this.getSku();
            }
        };
    }

    @Override
    public ProductController getController() {
        return new ComboProductController();
    }

    @Override
    public Price getPrice(Context context) {
        return ProductHelper.getPriceOrDefault(context, getSku(), R.string.label_combo_subs_price_yearly);
    }

    @Override
    public Price getMonthlyPriceInfo(Context context) {
        return ProductHelper.getMonthlyPrice(context, getSku(), R.string.label_combo_subs_price_yearly_per_month);
    }

    @Override
    protected String getStoreKey() {
        return "combo_yearlyf";
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_combo_yearly_subscription;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.label_combo_yearly_subscription_description;
    }

    @Override
    public String getSku() {
        return "combo_yearly";
    }
}
