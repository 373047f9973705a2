/*
 * Opens the combo subscription ad screen when AdScreenHelper allows it, recording the showing
 * first; the reorder flag brings an existing instance forward instead of stacking another.
 */
package valnorel;

import android.app.Activity;
import android.content.Intent;

import com.valnorel.android.billing.v3.ui.ComboSubscriptionAdActivity;

class ComboAdTrigger implements TriggerAction {

    @Override
    public void trigger(final Activity activity) {
        if (AdScreenHelper.shouldShowAdScreen()) {
            AdScreenHelper.recordAdScreenShown();
            final Intent intent = new Intent(activity, ComboSubscriptionAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }
}
