/*
 * Adapts a Product for the one-time purchase rows. Title, description, label and ownership come
 * from the wrapped Product, and the owned label is a fixed purchased string. A click starts a
 * ONE_TIME purchase flow, unless the config reports the billing package as unavailable; in that
 * case it shows a long toast instead.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.zoiperpremium.android.app.R;

public class PurchasableProduct implements ProductItem {

    private Product product;

    public PurchasableProduct(Product product) {
        this.product = product;
    }

    public View.OnClickListener createClickListener() {
        return new PurchaseClickListener();
    }

    @Override
    public String getTitle(Context context) {
        return product.getTitle(context);
    }

    public String getSubtitle(Context context) {
        return product.getDescription(context);
    }

    @Override
    public boolean isAvailable() {
        return product.isValid2();
    }

    @Override
    public String getLabel(Context context) {
        return product.getLabel(context);
    }

    @Override
    public String getSubscribedLabel(Context context) {
        return context.getString(R.string.label_purchased);
    }

    /**
     * Returns a new empty array, so these items carry no feature list.
     */
    public String[] getFeatures(Context context) {
        return new String[0];
    }

    class PurchaseClickListener implements View.OnClickListener {

        private PurchaseClickListener() {
        }

        @Override
        public void onClick(View v) {
            Activity activity = AccountsHelper.getActivity(v.getContext());
            boolean isPackageAvailable = ConfigFactory.getConfig().getBoolean(2408);
            if (!isPackageAvailable) {
                Toast.makeText(activity, R.string.billing_package_not_available, Toast.LENGTH_LONG).show();
                return;
            }
            // The hosting activity is cast to Product.PurchaseFlowListener, so it must implement
            // that interface or the click throws ClassCastException. The listener is set before
            // the flow launches.
            product.setFlowListener((Product.PurchaseFlowListener) activity);
            product.launchPurchaseFlow(activity, Product.PurchaseType.ONE_TIME);
        }
    }
}
