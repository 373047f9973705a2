package valnorel;

import android.content.Context;
import android.view.View;

/**
 * A subscription group's row with a subtitle, a list of features and one button.
 */
public abstract class FeatureListItem extends PremiumFeatureBase {

    public abstract String getSubtitle(Context context);

    public abstract String[] getFeatures(Context context);

    public abstract View.OnClickListener createClickListener();
}
