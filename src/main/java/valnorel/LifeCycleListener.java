package valnorel;

/**
 * Told when the main screen is resumed (accept) and paused (decline).
 */
public interface LifeCycleListener {
    void onAccept();

    void onDecline();
}
