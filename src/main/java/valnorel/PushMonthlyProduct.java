/*
 * Defines the monthly push subscription with sku "valnorel_monthly". It pairs a PushMonthlyStatus
 * with a PushProductController and falls back to a string resource for its price.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

public class PushMonthlyProduct extends SubscriptionProduct {
    @Override
    public ProductStatus getStatus() {
        // Each call builds a new status that rereads its stored value, so cachedStatus starts from
        // the stored state every time.
        return new PushMonthlyStatus(getController());
    }

    @Override
    public ProductController getController() {
        return new PushProductController();
    }

    @Override
    public Price getPrice(final Context context) {
        return ProductHelper.getPriceOrDefault(context, getSku(), R.string.label_push_subs_price_monthly);
    }

    @Override
    public Price getMonthlyPriceInfo(final Context context) {
        return getPrice(context);
    }

    @Override
    protected String getStoreKey() {
        // Key for Product's verify-failed flag, kept separate from the status key "ss_monthly"
        // used by PushMonthlyStatus.
        return "monthlyf";
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_monthly_subscription;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.label_monthly_subscription_description;
    }

    @Override
    public String getSku() {
        return "valnorel_monthly";
    }

}
