/*
 * Refreshes the app-wide connection manager whenever the trigger runs; the activity is not used.
 */
package valnorel;

import android.app.Activity;

import com.valnorel.android.phone.ValnorelApp;

public class ExitTrigger implements TriggerAction {
    @Override
    public void trigger(final Activity activity) {
        ValnorelApp.getInstance().connectionManager.refresh();
    }
}
