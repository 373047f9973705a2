package valnorel;

/**
 * A view a presenter draws into.
 */
public interface PresenterView {
}
