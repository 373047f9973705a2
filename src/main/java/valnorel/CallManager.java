/*
 * Keeps the live calls keyed by id in arrival order and fans changes out to three kinds of
 * listeners: global CallListeners, global CallManagerListeners and per-call CallManagerListeners.
 * The state finders scan calls in arrival order and return the first match, so the oldest call in
 * a state wins. updateCall is the path for state changes: it drops a call in state 10, recomputes
 * the UI state from IncomingCallHandler, notifies per-call then global listeners, then clears the
 * ended call's per-call listeners. Map access is synchronized on the instance, while listener
 * lists are copy-on-write so notifications run outside the lock.
 */
package valnorel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls in progress, by call id, and the listeners that follow them. A call leaves the manager
 * when it reaches the disconnected state.
 */
public class CallManager {

    /**
     * Call arrivals and endings.
     */
    public interface CallListener {
        void onIncomingCall(CallSession call);

        void onDisconnect(CallSession call);

        void onStateChanged(CallManager callManager);

        void onCallEnded(CallSession call);
    }

    /**
     * Changes of the in-call state (1 idle, 2 ringing, 3 in call, 4 and 5 outgoing) and of single
     * calls.
     */
    public interface CallManagerListener {
        void onCallChanged(int oldUiState, int uiState, CallSession call);

        void updatePrimaryAndSecondary(int oldUiState, int uiState, CallManager callManager);

        void onCallUpdated(CallSession call);
    }

    private static CallManager instance;

    /**
     * LinkedHashMap keeps arrival order, which decides which call each finder returns when several
     * share a state.
     */
    private final Map<String, CallSession> calls = new LinkedHashMap<>();
    private final List<CallListener> callListeners = new CopyOnWriteArrayList<>();
    private final List<CallManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this; each inner list is copy-on-write so a listener may unregister while being
     * notified.
     */
    private final Map<String, List<CallManagerListener>> perCallListeners = new HashMap<>();

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public synchronized CallSession getCall(String callId) {
        return callId != null ? calls.get(callId) : null;
    }

    public synchronized Collection<CallSession> getAllCalls() {
        // A copy, so callers can iterate while calls are added or removed.
        return new ArrayList<>(calls.values());
    }

    public CallSession getActiveCall() {
        // States 2 and 9 both count as active; e.g. with calls in states 6 then 2 in arrival
        // order, the state 2 call is returned.
        return find(2, 9);
    }

    public CallSession getIncomingCall() {
        return find(3);
    }

    /**
     * An incoming call the user has not answered yet.
     */
    public synchronized CallSession getRingingCall() {
        for (CallSession call : calls.values()) {
            // getIncomingCall returns any state 3 call, while this also skips calls whose ringing
            // was already handled.
            if (call.getState() == 3 && !call.isRingingHandled()) {
                return call;
            }
        }
        return null;
    }

    public CallSession getOutgoingCall() {
        return find(4, 5, 7);
    }

    public CallSession getDialingCall() {
        return find(4, 7);
    }

    public CallSession getPendingCall() {
        return find(5);
    }

    public CallSession getOnHoldCall() {
        return find(6);
    }

    public synchronized CallSession getConferenceCall() {
        for (CallSession call : calls.values()) {
            if (call.isConference()) {
                return call;
            }
        }
        return null;
    }

    /**
     * The call the user deals with now: active, held, outgoing, then incoming.
     */
    public CallSession getCurrentCall() {
        // Each step is its own locked scan, so a call may change state between steps.
        CallSession call = getActiveCall();
        if (call == null) {
            call = getOnHoldCall();
        }
        if (call == null) {
            call = getOutgoingCall();
        }
        if (call == null) {
            call = getIncomingCall();
        }
        return call;
    }

    /**
     * The first call that is not ending.
     */
    public synchronized CallSession getAnyCall() {
        for (CallSession call : calls.values()) {
            if (!CallSession.isTerminalState(call.getState())) {
                return call;
            }
        }
        return null;
    }

    /**
     * The first call of all, ending ones included.
     */
    public synchronized CallSession getFallbackCall() {
        // The oldest call of all; null when the map is empty.
        return calls.isEmpty() ? null : calls.values().iterator().next();
    }

    public boolean hasPendingCall() {
        return getIncomingCall() != null || getOutgoingCall() != null;
    }

    public boolean hasActiveCalls() {
        return getAnyCall() != null;
    }

    /**
     * The order of the states does not rank them: find(4, 5, 7) with calls in states 7 then 4
     * returns the state 7 call, because calls are scanned first.
     */
    private synchronized CallSession find(int... states) {
        for (CallSession call : calls.values()) {
            for (int state : states) {
                if (call.getState() == state) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Only the map write is locked and an existing id is replaced; listeners are told outside the
     * lock, and only about incoming calls.
     */
    public void addCall(CallSession call) {
        synchronized (this) {
            calls.put(call.getId(), call);
        }
        if (call.isIncoming()) {
            for (CallListener listener : callListeners) {
                listener.onIncomingCall(call);
            }
        }
    }

    /**
     * Tells the listeners that the call changed; a disconnected call is removed first.
     */
    public void updateCall(CallSession call) {
        // The old value is kept so listeners receive both; e.g. a ringing call being answered can
        // give them 2 and then 3.
        int oldUiState = uiState;
        // State 10 is the disconnected state; only then is the call removed and the ending
        // callbacks fired.
        boolean ended = call.getState() == 10;
        if (ended) {
            synchronized (this) {
                // Removed before any listener runs, so listeners that query the manager no longer
                // see the ending call.
                calls.remove(call.getId());
            }
        }
        uiState = IncomingCallHandler.getInstance().getInCallState();
        // Per-call listeners hear first, then global CallManagerListeners, then CallListeners.
        for (CallManagerListener listener : getCallListeners(call.getId())) {
            listener.onCallUpdated(call);
        }
        for (CallManagerListener listener : listeners) {
            listener.onCallChanged(oldUiState, uiState, call);
        }
        // For an ended call each CallListener gets onDisconnect, onStateChanged and onCallEnded in
        // that order; otherwise only onStateChanged.
        for (CallListener listener : callListeners) {
            if (ended) {
                listener.onDisconnect(call);
            }
            listener.onStateChanged(this);
            if (ended) {
                listener.onCallEnded(call);
            }
        }
        if (ended) {
            synchronized (this) {
                // Per-call listeners are dropped only after notification, so they still receive
                // the final update.
                perCallListeners.remove(call.getId());
            }
        }
        // Runs after every update, ending or not, once all listeners have been told.
        IncomingCallHandler.getInstance().updateInCallState(false, false);
    }

    /**
     * Starts at 1, idle; each updateCall replaces it with the handler's in-call state.
     */
    private int uiState = 1;

    /**
     * The video stream of a call started: its view is refreshed.
     */
    public void onVideoCallReady(CallSession call) {
        // Goes through the full updateCall path, so listeners treat it like any other change of
        // the call.
        updateCall(call);
    }

    public void addListener(CallManagerListener listener) {
        // Adding a listener already registered has no effect, so it is never notified twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallManagerListener listener) {
        listeners.remove(listener);
    }

    public void addListener(CallListener listener) {
        if (!callListeners.contains(listener)) {
            callListeners.add(listener);
        }
    }

    public void removeListener(CallListener listener) {
        callListeners.remove(listener);
    }

    /**
     * The list for a call id is created on first use; a listener is registered once per call.
     */
    public synchronized void addCallListener(String callId, CallManagerListener listener) {
        List<CallManagerListener> list = perCallListeners.get(callId);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            perCallListeners.put(callId, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeCallListener(String callId, CallManagerListener listener) {
        List<CallManagerListener> list = perCallListeners.get(callId);
        if (list != null) {
            list.remove(listener);
        }
    }

    private synchronized List<CallManagerListener> getCallListeners(String callId) {
        List<CallManagerListener> list = perCallListeners.get(callId);
        // An empty list when the call has none, so callers iterate without a null check.
        return list != null ? list : new ArrayList<>();
    }
}
