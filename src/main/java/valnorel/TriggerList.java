package valnorel;

public class TriggerList extends TriggerSequence {
    public TriggerList() {
        // The array length must match the number of entries set below.
        triggers = new TriggerAction[6];

        triggers[0] = new StartupTrigger();
        triggers[1] = new LaunchTrigger();
        triggers[2] = new DefaultCountryTrigger();
        triggers[3] = new SetupTrigger();
        triggers[4] = new ReminderTrigger();
        triggers[5] = activity -> PresenceManager.getInstance().update();
    }
}
