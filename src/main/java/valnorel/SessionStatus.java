package valnorel;

/**
 * The state of the account sessions as a whole.
 */
public class SessionStatus {

    public enum State {
        IDLE,
        REGISTERING,
        REGISTERED
    }

    private final AccountSession session;

    SessionStatus(AccountSession session) {
        this.session = session;
    }

    /**
     * REGISTERED when an account is ready, REGISTERING while one registers, otherwise IDLE.
     */
    public State getState() {
        State state = State.IDLE;
        for (Account account : session.getAccounts()) {
            if (account.getRegistrationState() == Account.RegistrationState.READY) {
                return State.REGISTERED;
            }
            if (account.getRegistrationState() == Account.RegistrationState.REGISTERING) {
                state = State.REGISTERING;
            }
        }
        return state;
    }
}
