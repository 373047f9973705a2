/*
 * Reacts to push subscription status changes that SubscriptionStatus passes in as booleans; a
 * false argument does nothing in either method.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

public class PushProductController implements ProductController, ApplySettingsTask.ApplyListener {


    @Override
    public void setPushEnabled(boolean shouldEnable) {
        if (shouldEnable) {
            // The session refresh runs on a new thread, so the calling status hook returns without
            // waiting for it.
            Runnable refresh = () -> ValnorelApp.getInstance().getSessionManager().refresh();
            new Thread(refresh).start();
        }
    }

    @Override
    public void setPremiumEnabled(boolean shouldEnable) {
        // Queue push is disabled only for a true argument while neither the combo feature nor the
        // push feature is active.
        if (shouldEnable && !CallFeatures.isComboFeatureActive() && !CallFeatures.isPushFeatureActive()) {
            PushUtils.setQueuePushDisabled(true);
        }
    }

    @Override
    public void finished() {
        Logger.log("PushProductController", "Push disabled. Reason - Subscription canceled or expired");
    }
}
