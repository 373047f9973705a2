/*
 * Presents a Product as a SubscriptionFeatureItem row. The title, subtitle, label and availability
 * all come from the wrapped product. The feature list is read from a string array resource, and
 * the purchased label is a fixed string. Clicks are handled by a PurchasableProduct built around
 * the same product.
 */
package valnorel;

import android.content.Context;
import android.view.View;

import com.zoiperpremium.android.app.R;

/**
 * The gold product's row: what gold unlocks, and a button that buys it.
 */
public class ValnorelGoldItem implements SubscriptionFeatureItem {

    /**
     * The single source that every product-specific getter delegates to.
     */
    private final Product product;

    public ValnorelGoldItem(Product product) {
        this.product = product;
    }

    @Override
    public String getTitle(Context context) {
        return product.getTitle(context);
    }

    @Override
    public String getSubtitle(Context context) {
        return product.getDescription(context);
    }

    @Override
    public String[] getFeatures(Context context) {
        return context.getResources().getStringArray(R.array.gold_features_array);
    }

    @Override
    public View.OnClickListener createClickListener() {
        // Each call wraps the product in a new PurchasableProduct and returns that wrapper's
        // listener.
        return new PurchasableProduct(product).createClickListener();
    }

    @Override
    public String getLabel(Context context) {
        return product.getLabel(context);
    }

    @Override
    public boolean isAvailable() {
        // The row counts as available exactly when isValid2 on the product reports true.
        return product.isValid2();
    }

    @Override
    public String getSubscribedLabel(Context context) {
        // The same resource string is used whatever the product is.
        return context.getString(R.string.label_purchased);
    }
}
