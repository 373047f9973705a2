/*
 * Sets up the shared subscription screen for the push service, in the same way as the combo
 * screen. It uses the push products, the push feature list and trial string, and the SUBS_PUSH
 * purchase type. An active push service counts as already premium. show creates a new instance and
 * passes it to the base class show.
 */
package valnorel;

import android.content.Context;

import com.zoiperpremium.android.app.R;

public class PushSubscriptionScreen extends SubscriptionScreenBase {

    @Override
    public SubscriptionProduct getMonthlyProduct() {
        return ProductFactory.newPushMonthly();
    }

    @Override
    public SubscriptionProduct getYearlyProduct() {
        return ProductFactory.newPushYearly();
    }

    @Override
    protected String[] getFeatureNames() {
        return getResources().getStringArray(R.array.push_subs_features_array);
    }

    @Override
    protected boolean isAlreadyPremium() {
        return CallFeatures.isPushActive();
    }

    @Override
    protected Product.PurchaseType getPurchaseType() {
        return Product.PurchaseType.SUBS_PUSH;
    }

    @Override
    protected boolean isMonthlyOffered() {
        // Uses the values 8 and 16 where the combo screen uses 32 and 64. Each option is offered
        // only when isUnownedAllowed returns false for its value.
        return !ProductFactory.isUnownedAllowed(8);
    }

    @Override
    protected boolean isYearlyOffered() {
        return !ProductFactory.isUnownedAllowed(16);
    }


    @Override
    protected int getHeaderRes() {
        // Uses the same header string as the combo screen.
        return R.string.unlimited_access_to_all_features;
    }

    @Override
    protected int getTrialDaysRes() {
        return R.string.try_push_service_for_n_days;
    }

    public static void show(Context context, int container, boolean hasPrivacyLong, CloseListener closeListener) {
        PushSubscriptionScreen fragment = new PushSubscriptionScreen();
        show(context, fragment, container, hasPrivacyLong, closeListener);
    }

}
