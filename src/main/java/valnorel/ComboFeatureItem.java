/*
 * Describes the combo plan for the premium feature list. It counts as subscribed when either the
 * monthly or the yearly combo product is, and it is offered only while CallFeatures reports the
 * combo feature active. Its texts come from resources. A click opens the combo subscription screen
 * from the clicked view's context.
 */
package valnorel;

import android.content.Context;
import android.view.View;

import com.zoiperpremium.android.app.R;

/**
 * List item for the combo pack, which covers the monthly and yearly combo plans. A click opens the
 * combo subscription screen.
 */
public class ComboFeatureItem extends FeatureListItem {

    @Override
    public boolean isSubscribed() {
        // Either plan is enough. The keys match the SKUs the combo products return, such as
        // combo_monthly from ComboMonthlyProduct.
        return SubscriptionManager.isSubscribed("combo_monthly") ||
                SubscriptionManager.isSubscribed("combo_yearly");
    }

    @Override
    public boolean isAvailable() {
        return CallFeatures.isComboFeatureActive();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.combo_premium_feature_title);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.unlimited_access_to_all_features);
    }

    @Override
    public String[] getFeatures(Context context) {
        // The feature lines come straight from a string array resource, in resource order.
        return context.getResources().getStringArray(R.array.combo_subs_screen_array);
    }

    @Override
    public View.OnClickListener createClickListener() {
        // A new listener is built on each call. It uses the clicked view's context rather than one
        // held by the item.
        return v -> ComboSubscriptionScreen.show(v.getContext(), R.id.screen_main, false, null);
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.label_purchase);
    }

    @Override
    public String getSubscribedLabel(Context context) {
        return context.getString(R.string.label_subscribed);
    }
}
