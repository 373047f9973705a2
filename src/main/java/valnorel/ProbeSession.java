/*
 * Carries the credentials of one account-wizard server probe and turns the engine's probe
 * callbacks into a single listener call on the main thread. start marks the session running and
 * registers it with VoipContext, which returns the probe id. The first success or failure callback
 * while running clears running, removes the probe and posts the outcome, or holds it while paused
 * until resume posts it. stop drops any held outcome and removes the probe; the state and error
 * callbacks only log.
 */
package valnorel;

import android.os.Handler;
import android.os.Looper;

/**
 * One server probe of the account wizard: the credentials the engine probes the server with
 * (VoipContext.addAccount), and the engine's probe callbacks, passed on to a listener on the main
 * thread. While paused (a TLS certificate question is open) the outcome is held until resume.
 */
public class ProbeSession {
    private static final String TAG = "ProbeSession";

    private final String domain;
    private final String proxy;
    private final String username;
    private final String authenticationUsername;
    private final String password;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 until start stores the id that VoipContext returns.
     */
    private long id = -1;
    /**
     * Set by start and setRunning, cleared by finish; finish does nothing once it is false, so
     * only the first outcome reaches the listener.
     */
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * The outcome that arrived while paused; finish runs its body only once per running period, so
     * at most one is held.
     */
    private Runnable heldOutcome;

    public ProbeSession(String domain, String proxy, String username, String authenticationUsername,
                        String password, Listener listener) {
        this.domain = domain;
        this.proxy = proxy;
        this.username = username;
        this.authenticationUsername = authenticationUsername;
        this.password = password;
        this.listener = listener;
    }

    public void start() throws AccountException {
        running = true;
        id = VoipContext.getInstance().addAccount(this);
    }

    /**
     * Throws when the probe is not running, which includes after it finished; a held outcome is
     * dropped so that resume cannot deliver it.
     */
    public void stop() throws ProbeException {
        if (!running) {
            throw new ProbeException("Probe " + id + " is not running");
        }
        heldOutcome = null;
        VoipContext.getInstance().removeProbe(id);
    }

    public void pause() {
        paused = true;
    }

    /**
     * Synchronized with finish, so an outcome is either held before this runs and posted here, or
     * posted directly by a later finish.
     */
    public synchronized void resume() {
        paused = false;
        if (heldOutcome != null) {
            handler.post(heldOutcome);
            heldOutcome = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getDomain() {
        return domain;
    }

    public String getProxy() {
        return proxy;
    }

    public String getUsername() {
        return username;
    }

    public String getAuthenticationUsername() {
        return authenticationUsername;
    }

    public String getPassword() {
        return password;
    }

    public void onProbeSuccess(long probeId, TransportType transportType) {
        finish(() -> listener.onProbeSuccess(transportType));
    }

    public void onProbeFailed(long probeId, ErrorCause cause) {
        finish(() -> listener.onProbeFailed(cause));
    }

    public void onProbeState(long probeId, ProbeState state) {
        if (DebugFlags.isLoggingEnabled()) {
            Logger.log(TAG, "Probe " + probeId + " state " + state);
        }
    }

    public void onProbeError(long probeId, ProbeState state, ErrorCause cause) {
        if (DebugFlags.isLoggingEnabled()) {
            Logger.log(TAG, "Probe " + probeId + " error in " + state + ": " + cause.getMessage());
        }
    }

    // The engine is done with this probe: it leaves VoipContext, and the outcome reaches the
    // listener unless the probe was stopped meanwhile.
    private synchronized void finish(Runnable outcome) {
        // A stopped session and a second outcome both end here.
        if (!running) {
            return;
        }
        running = false;
        VoipContext.getInstance().removeProbe(id);
        // Example: success arrives while a certificate question is open; the probe is removed at
        // once, but the listener hears onProbeSuccess only when resume posts it.
        if (paused) {
            heldOutcome = outcome;
        } else {
            handler.post(outcome);
        }
    }

    public interface Listener {
        void onProbeSuccess(TransportType transportType);

        void onProbeFailed(ErrorCause cause);
    }

    public static class ProbeException extends Exception {
        public ProbeException(String message) {
            super(message);
        }
    }
}
