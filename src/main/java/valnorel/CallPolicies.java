package valnorel;

/**
 * The media encryption a call of an account may use: 1 SRTP, 2 ZRTP, both or none.
 */
public final class CallPolicies {
    private CallPolicies() {
    }

    public static int forAccount(Account account) {
        if (account == null || account.getConfig() == null) {
            return 0;
        }
        return (account.getConfig().isSrtpEnabled() ? 1 : 0) | (account.getConfig().isZrtpEnabled() ? 2 : 0);
    }
}
