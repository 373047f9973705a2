/*
 * Holds four trigger actions: certificate error, connection-manager refresh, default country setup
 * and, as an inline lambda, a presence update.
 */
package valnorel;

/**
 * Run on every resume of the main screen.
 */
public class TriggerList extends ActivityEventDispatcher {
    public TriggerList() {
        activityEventListeners = new TriggerAction[4];

        activityEventListeners[0] = new CertErrorTrigger();
        activityEventListeners[1] = new ExitTrigger();
        activityEventListeners[2] = new DefaultCountryTrigger();
        activityEventListeners[3] = activity -> PresenceManager.getInstance().update();
    }
}
