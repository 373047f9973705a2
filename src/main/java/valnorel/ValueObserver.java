/*
 * A callback interface that receives a changed value as an untyped Object.
 */
package valnorel;

public interface ValueObserver {
    void onChanged(Object value);
}
