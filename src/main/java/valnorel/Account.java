package valnorel;

import android.os.Message;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A stored account registered with the engine: its engine user, registration state and last
 * registration error. State changes go to the handlers registered for event 101.
 */
public class Account implements VoipContext.CallListener {

    public enum RegistrationState {
        READY,
        NOT_REGISTERED,
        FAILED,
        DISCONNECTED,
        REGISTERING
    }

    private StoredAccount config;
    private long userId;
    private volatile RegistrationState registrationState = RegistrationState.NOT_REGISTERED;
    private volatile ErrorCause lastRegistrationError;
    private final DtmfController dtmfController = new DtmfController();

    public Account(StoredAccount config) {
        this.config = config;
    }

    public StoredAccount getConfig() {
        return config;
    }

    public int getAccountId() {
        return config.getAccountId();
    }

    public long getId() {
        return config.getAccountId();
    }

    public String getKey() {
        return String.valueOf(config.getAccountId());
    }

    public String getAccountName() {
        return config.getName();
    }

    public long getUserId() {
        return userId;
    }

    public RegistrationState getRegistrationState() {
        return registrationState;
    }

    public RegistrationState getStatus() {
        return registrationState;
    }

    public boolean isRegistered() {
        return registrationState == RegistrationState.READY;
    }

    public boolean isUsable() {
        return registrationState == RegistrationState.READY;
    }

    public ErrorCause getLastRegistrationError() {
        return lastRegistrationError;
    }

    /**
     * The balance page of the account's provider, from its settings; empty when it has none.
     */
    public String getBalanceUrl() {
        return config.getBalanceUrl();
    }

    public DtmfController getDtmfController() {
        return dtmfController;
    }

    /**
     * Creates the engine user of this account and registers it.
     */
    void register() throws AccountException {
        VoipContext engine = VoipContext.getInstance();
        if (userId == 0) {
            userId = engine.createUser(config.getAccountId(), config.getProtocolType(), config.getHost(),
                    config.getOutboundProxy(), config.getUsername(), config.getAuthenticationUsername(),
                    config.getPassword(), TransportType.fromString(config.getTransport()));
        }
        enablePush();
        engine.registerCallListener(userId, this);
    }

    /**
     * Unregisters the engine user; it stays known to the engine for a later register().
     */
    void unregister() throws AccountException {
        if (userId != 0) {
            VoipContext.getInstance().deactivateUser(userId);
        }
    }

    /**
     * Takes the changed settings; the engine uses them from the next registration.
     */
    public void applyConfig(StoredAccount account) throws AccountException {
        config = account;
        if (userId != 0) {
            VoipContext.getInstance().updateUser(userId, account.getHost(), account.getOutboundProxy(),
                    account.getUsername(), account.getAuthenticationUsername(), account.getPassword(),
                    TransportType.fromString(account.getTransport()));
        }
    }

    /**
     * Registers again with the current settings.
     */
    public void refreshSipSettings() throws AccountException {
        if (userId != 0 && config.isEnabled()) {
            enablePush();
            VoipContext.getInstance().activateUser(userId);
        }
    }

    /**
     * Push token, headers and proxy go to the engine before each registration; a failure leaves
     * the account registering without push.
     */
    private void enablePush() {
        try {
            new PushAccountHandler(config).enablePush(userId, VoipContext.getInstance());
        } catch (AccountException e) {
            Logger.log("Account", "push setup of " + this + ": " + e.getMessage());
        }
    }

    @Override
    public void onCallStatusUpdated(long sessionId, int status) {
        switch (status) {
            case PushController.USER_STATUS_REGISTERING:
                setState(RegistrationState.REGISTERING);
                break;
            case PushController.USER_STATUS_REGISTERED:
                lastRegistrationError = null;
                PushHeadersContainer.onUserRegistered(getAccountId());
                setState(RegistrationState.READY);
                break;
            case PushController.USER_STATUS_FAILED:
                setState(RegistrationState.FAILED);
                break;
            default:
                setState(RegistrationState.NOT_REGISTERED);
                break;
        }
    }

    @Override
    public void onCallErrorReported(long sessionId, ErrorCause cause) {
        lastRegistrationError = cause;
        setState(RegistrationState.FAILED);
    }

    @Override
    public void onCallEnded(long sessionId) {
        setState(RegistrationState.DISCONNECTED);
    }

    @Override
    public void onUserRemoved(long sessionId) {
        userId = 0;
        setState(RegistrationState.NOT_REGISTERED);
    }

    private void setState(RegistrationState state) {
        registrationState = state;
        HandlerRegistry.getInstance().send(Message.obtain(null, 101, this));
    }

    @Override
    public String toString() {
        return "Account{" + config.getAccountId() + " " + config.getName() + " user=" + userId + " " + registrationState + "}";
    }

    /**
     * The DTMF digits waiting to be played in a call; the engine plays one at a time and asks for
     * the next when it has sent one.
     */
    public static class DtmfController {

        private final Queue<long[]> pending = new ArrayDeque<>();

        public synchronized void queue(long callId, String digits) throws AccountException {
            boolean idle = pending.isEmpty();
            for (char digit : digits.toCharArray()) {
                pending.add(new long[]{callId, digit});
            }
            if (idle) {
                sendDtmf();
            }
        }

        /**
         * Plays the next waiting digit, if any.
         */
        public synchronized void sendDtmf() throws AccountException {
            long[] next = pending.poll();
            if (next != null) {
                VoipContext.getInstance().sendDtmf(next[0], (char) next[1]);
            }
        }
    }
}
