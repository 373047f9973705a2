/*
 * Declares two no-argument callbacks, onStart and onStop, for implementers.
 */
package valnorel;

public interface StateListener {
    void onStart();
    void onStop();
}
