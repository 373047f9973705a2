package valnorel;

/**
 * Receives the outcome of a two-way choice.
 */
public interface Callback2 {
    void onAccept();
    void onDecline();
}
