/*
 * Throws NullPointerException for a null value and otherwise returns it, so the check can sit
 * inside an expression.
 */
package valnorel;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
