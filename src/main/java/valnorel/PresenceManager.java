package valnorel;

/**
 * Presence: the state the engine reports for the app's users and their contacts.
 */
public final class PresenceManager {

    private static final PresenceManager INSTANCE = new PresenceManager();

    private final PresenceState state = new PresenceState();

    private PresenceManager() {
    }

    public static PresenceManager getInstance() {
        return INSTANCE;
    }

    public static PresenceState getState() {
        return INSTANCE.state;
    }

    /**
     * Publishes the presence where it is not published yet.
     */
    public void update() {
        apply(createUpdate(), false);
    }

    public PresenceUpdate createUpdate() {
        return new PresenceUpdate(CallFeatures.isPresenceEnabled());
    }

    /**
     * The edited account publishes its presence (or stops) at once: it registers again with the
     * setting.
     */
    public void publishPresence(AccountPreferenceBaseFragment.CallContext context, boolean publish) {
        Account account = AccountSession.getInstance().getAccount(context.getAccountId());
        if (account == null) {
            return;
        }
        account.getConfig().setPublishPresence(publish);
        try {
            account.refreshSipSettings();
        } catch (AccountException e) {
            Logger.error("PresenceManager", "publish failed: " + e.getMessage());
        }
    }

    /**
     * Accounts that publish their presence register again, which publishes it; without force only
     * those whose presence is not published yet.
     */
    public void apply(PresenceUpdate update, boolean force) {
        if (!update.isPublishing()) {
            return;
        }
        for (Account account : AccountSession.getInstance().getAccounts()) {
            StoredAccount config = account.getConfig();
            if (config.isPresenceEnabled() && config.isPublishPresence()
                    && (force || state.getPublication(account.getUserId()) != PresenceState.Publication.PUBLISHED)) {
                try {
                    account.refreshSipSettings();
                } catch (AccountException e) {
                    Logger.error("PresenceManager", "publish failed: " + e.getMessage());
                }
            }
        }
    }
}
