/*
 * One-time product for the "valnorel_gold" SKU, reported under the store key "zoipergoldf". Its
 * price comes from ProductHelper.getPriceOrDefault, with a string resource as the default. Its
 * status wraps a FeatureToggle in a ProductLockController, and getStatus and getController build
 * new objects on every call.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

public class GoldProduct extends PurchaseProcessor {

    @Override
    public Price getPrice(Context context) {
        return ProductHelper.getPriceOrDefault(context, getSku(), R.string.label_valnorel_gold_price);
    }

    @Override
    public ProductStatus getStatus() {
        return new ProductLockController(getController());
    }

    @Override
    public ProductController getController() {
        return new FeatureToggle();
    }

    @Override
    protected String getStoreKey() {
        return "zoipergoldf";
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_valnorel_gold;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.label_valnorel_gold_description;
    }

    @Override
    public String getSku() {
        return "valnorel_gold";
    }
}
