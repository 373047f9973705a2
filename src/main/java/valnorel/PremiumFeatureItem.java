/*
 * Describes the push subscription as a feature entry whose texts come from string resources and
 * whose click opens PushSubscriptionScreen. It counts as subscribed when SubscriptionManager
 * reports either push sku, monthly or annual. It counts as available when CallFeatures reports the
 * push feature as active.
 */
package valnorel;

import android.content.Context;
import android.view.View;

import com.zoiperpremium.android.app.R;

public class PremiumFeatureItem extends PremiumFeatureBase {

    /**
     * Each call returns a new listener, and ScreenClickListener holds no state, so any instance
     * behaves the same.
     */
    public View.OnClickListener getClickListener() {
        return new ScreenClickListener();
    }

    @Override
    public boolean isSubscribed() {
        return SubscriptionManager.isSubscribed("valnorel_monthly") ||
                SubscriptionManager.isSubscribed("valnorel_annual");
    }

    @Override
    public boolean isAvailable() {
        return CallFeatures.isPushFeatureActive();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.push_premium_feature_title);
    }

    public String getFeatureText(Context context) {
        return context.getString(R.string.push_premium_feature);
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.label_purchase);
    }

    public String[] getFeatureList(Context context) {
        return context.getResources().getStringArray(R.array.push_subs_features_array);
    }

    @Override
    public String getSubscribedLabel(Context context) {
        return context.getString(R.string.label_subscribed);
    }

    static class ScreenClickListener implements View.OnClickListener {

        private ScreenClickListener() {}

        @Override
        public void onClick(final View v) {
            // The screen is opened with the clicked view's own context, so this item needs to keep
            // no context of its own.
            PushSubscriptionScreen.show(v.getContext(), R.id.screen_main, false, null);
        }
    }
}
