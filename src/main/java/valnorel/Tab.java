/*
 * Empty marker interface for tabs, implemented by BaseTab.
 */
package valnorel;

public interface Tab {
}
