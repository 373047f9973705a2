/*
 * Marker interface with no members, implemented by DefaultCallActions.
 */
package valnorel;

public interface CallActions {
}
