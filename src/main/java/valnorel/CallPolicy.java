/*
 * isRestricted returns false, so isAllowed returns true for any codec without reading it.
 */
package valnorel;

public class CallPolicy {
    private CallPolicy() {
    }

    public static boolean isAllowed(AccountCodec codec) {
        return !isRestricted() || codec.allowOverride;
    }

    private static boolean isRestricted() {
        return false;
    }
}
