package valnorel;

import androidx.preference.Preference;

/**
 * Gives each preference wrapper its action handler.
 */
public class ActionHandlerFactory {

    private ActionHandlerFactory() {}

    public static ActionHandler create(Preference preference) {
        return new DefaultActionHandler();
    }
}
