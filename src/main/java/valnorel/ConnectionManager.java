package valnorel;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Keeps the accounts registered across network changes: when the network comes back, the
 * accounts register again.
 */
public class ConnectionManager implements NetworkConnection.StateListener {

    private final ValnorelApp app;
    private boolean started;

    public ConnectionManager(ValnorelApp app) {
        this.app = app;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            app.networkConnection.addStateListener(this);
        }
    }

    public synchronized void stop() {
        started = false;
    }

    @Override
    public void onStateChanged(NetworkConnection.NetworkState state) {
        if (state == NetworkConnection.NetworkState.CONNECTED) {
            refresh();
        }
    }

    /**
     * Registers the accounts again, once the engine runs.
     */
    public synchronized void refresh() {
        if (started && app.accounts != null) {
            app.getExecutor().execute(() -> app.accounts.refreshAccounts());
        }
    }
}
