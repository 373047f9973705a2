package valnorel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The calls that make up the conference. Only conference calls can join; adding a call twice
 * keeps the first entry.
 */
public class CallRegistry {
    private static CallRegistry instance;
    private final Map<String, CallItem> items = new LinkedHashMap<>();

    public static synchronized CallRegistry getInstance() {
        if (instance == null) {
            instance = new CallRegistry();
        }
        return instance;
    }

    public synchronized void add(CallSession call) throws ConferenceException {
        if (!call.isConference()) {
            throw new ConferenceException("call " + call.getId() + " is not in the conference");
        }
        if (!items.containsKey(call.getId())) {
            items.put(call.getId(), new CallItem(call));
        }
    }

    public synchronized void remove(CallSession call) {
        items.remove(call.getId());
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized CallItem getCall(String callId) {
        return items.get(callId);
    }

    /**
     * A conference call that is neither held nor ending.
     */
    public synchronized CallItem getActiveCall() {
        for (CallItem item : items.values()) {
            if (!item.isOnHold() && item.isActive()) {
                return item;
            }
        }
        return null;
    }

    public synchronized CallItem getConference() {
        return items.isEmpty() ? null : items.values().iterator().next();
    }
}
