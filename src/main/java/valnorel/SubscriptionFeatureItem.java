package valnorel;

import android.content.Context;
import android.view.View;

/**
 * A list row with a subtitle, a list of features and one button.
 */
public interface SubscriptionFeatureItem extends ProductItem {

    String getSubtitle(Context context);

    String[] getFeatures(Context context);

    View.OnClickListener createClickListener();
}
