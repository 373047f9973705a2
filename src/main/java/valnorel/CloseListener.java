/*
 * Single callback that a screen invokes to close its whole flow.
 */
package valnorel;

public interface CloseListener {
    void close();
}
