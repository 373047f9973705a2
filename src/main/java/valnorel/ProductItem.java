/*
 * Displayable entry returned by ProductFactory.getItems and getActiveItems, with a title, labels
 * and an availability check.
 */
package valnorel;

import android.content.Context;

public interface ProductItem {

    String getTitle(Context context);

    String getLabel(Context context);

    boolean isAvailable();

    String getSubscribedLabel(Context context);
}
