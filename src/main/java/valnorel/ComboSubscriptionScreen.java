/*
 * Sets up the shared subscription screen for the combo pack. It supplies the monthly and yearly
 * products, the feature names, the header and trial strings and the purchase type. It also treats
 * an active combo pack as already premium. The static show builds a fresh instance and passes it
 * to the base class show with the container, the privacy flag and the close listener.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

public class ComboSubscriptionScreen extends SubscriptionScreenBase {
    @Override
    public SubscriptionProduct getMonthlyProduct() {
        return ProductFactory.newComboMonthly();
    }

    @Override
    public SubscriptionProduct getYearlyProduct() {
        return ProductFactory.newComboYearly();
    }

    @Override
    protected String[] getFeatureNames() {
        return getResources().getStringArray(R.array.combo_subs_screen_array);
    }

    @Override
    protected boolean isAlreadyPremium() {
        return CallFeatures.isComboActive();
    }

    @Override
    protected Product.PurchaseType getPurchaseType() {
        return Product.PurchaseType.SUBS_COMBO;
    }

    @Override
    protected boolean isMonthlyOffered() {
        // Monthly and yearly are gated by separate values, 32 and 64. Each option is offered only
        // when isUnownedAllowed returns false for its value.
        return !ProductFactory.isUnownedAllowed(32);
    }

    @Override
    protected boolean isYearlyOffered() {
        return !ProductFactory.isUnownedAllowed(64);
    }

    @Override
    protected int getHeaderRes() {
        return R.string.unlimited_access_to_all_features;
    }

    @Override
    protected int getTrialDaysRes() {
        return R.string.try_combo_pack_for_n_days;
    }

    public static void show(Context context, int container, boolean hasPrivacyLong, CloseListener closeListener) {
        ComboSubscriptionScreen fragment = new ComboSubscriptionScreen();
        show(context, fragment, container, hasPrivacyLong, closeListener);
    }
}
