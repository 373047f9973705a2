package valnorel;

/**
 * Presence: the state the engine reports for the app's users and their contacts.
 */
public final class PresenceManager {

    private static final PresenceManager INSTANCE = new PresenceManager();

    private final PresenceState state = new PresenceState();

    private PresenceManager() {
    }

    public static PresenceManager getInstance() {
        return INSTANCE;
    }

    public static PresenceState getState() {
        return INSTANCE.state;
    }
}
