package valnorel;

/**
 * The call policy of an account's calls: 1 when the call belongs to a known account, 0 otherwise.
 */
public final class CallPolicies {
    private CallPolicies() {
    }

    public static int forAccount(UserAccount account) {
        return account != null ? 1 : 0;
    }
}
