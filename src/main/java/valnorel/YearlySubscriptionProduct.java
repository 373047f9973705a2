/*
 * Yearly subscription for the "valnorel_annual" SKU. Its price, its per-month price and its texts
 * come from ProductHelper and string resources. Its status is an AnnualSubscriptionProduct built
 * over a new PushProductController.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

public class YearlySubscriptionProduct extends SubscriptionProduct {

    @Override
    protected String getStoreKey() {
        // The purchase store key "yearlyf" is not the "ss" key that AnnualSubscriptionProduct
        // reports the status under, even though both use the same SKU.
        return "yearlyf";
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_yearly_subscription;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.label_yearly_subscription_description;
    }

    @Override
    public Price getPrice(Context context) {
        return ProductHelper.getPriceOrDefault(context, getSku(), R.string.label_push_subs_price_yearly);
    }

    @Override
    public Price getMonthlyPriceInfo(Context context) {
        return ProductHelper.getMonthlyPrice(context, getSku(), R.string.label_push_subs_price_yearly_per_month);
    }

    @Override
    public String getSku() {
        return "valnorel_annual";
    }

    @Override
    public ProductController getController() {
        return new PushProductController();
    }

    @Override
    public ProductStatus getStatus() {
        // A new status and a new controller are built on each call, so nothing is kept between
        // calls here.
        return new AnnualSubscriptionProduct(getController());
    }
}
