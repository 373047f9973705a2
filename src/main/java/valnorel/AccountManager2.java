package valnorel;

/**
 * The registered accounts' sessions.
 */
public interface AccountManager2 {

    /**
     * The session of the current account; null when no account is registered with the engine.
     */
    AccountSession getActiveSession();

    VoipContext getVoipContext(int accountId);

    /**
     * Drops the account's session state; a later refresh registers it again.
     */
    void resetAccount(int accountId);
}
