/*
 * Two-way callback, one method for accepting and one for declining.
 */
package valnorel;

public interface ChoiceCallback {
    void onAccept();
    void onDecline();
}
