package valnorel;

/**
 * The registered accounts' sessions.
 */
public interface SessionRegistry {

    /**
     * The session of the current account; null when no account is registered with the engine.
     */
    AccountSession getActiveSession();

    /**
     * The registered account's engine side (its user); null when it is not registered.
     */
    Account getRegisteredAccount(int accountId);

    /**
     * Drops the account's session state; a later refresh registers it again.
     */
    void resetAccount(int accountId);
}
