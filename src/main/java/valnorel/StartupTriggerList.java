package valnorel;

/**
 * Run once when the main screen first shows its content.
 */
public class StartupTriggerList extends ActivityEventDispatcher {
    public StartupTriggerList() {
        activityEventListeners = new TriggerAction[]{new ComboAdTrigger()};
    }
}
