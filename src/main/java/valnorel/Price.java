/*
 * Exposes a price as display text through a single accessor.
 */
package valnorel;

public interface Price {
    String getAmount();
}
