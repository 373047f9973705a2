/*
 * A single action run against an activity, which may throw TriggerException.
 */
package valnorel;

import android.app.Activity;

public interface TriggerAction {

    void trigger(Activity activity) throws TriggerException;
}
