/*
 * Keeps engine-reported presence in two maps guarded by the object's lock: per user id, how
 * publishing the user's own presence ended, and per contact id, the last reported contact state. A
 * status callback stores the contact's state, and both termination callbacks drop it, so
 * getContactState returns null again. The subscription request and contact retry callbacks only
 * log.
 */
package valnorel;

import java.util.HashMap;
import java.util.Map;

/**
 * The presence the engine reports: whether our own presence is published, and each watched
 * contact's state.
 */
public class PresenceState {

    public enum Publication {
        NONE,
        PUBLISHED,
        RETRYING,
        FAILED
    }

    /**
     * A user never reported here reads as NONE through getPublication.
     */
    private final Map<Long, Publication> publications = new HashMap<>();
    private final Map<Long, ContactState> contacts = new HashMap<>();

    public synchronized Publication getPublication(long userId) {
        Publication publication = publications.get(userId);
        return publication == null ? Publication.NONE : publication;
    }

    /**
     * Null for a contact with no reported state.
     */
    public synchronized ContactState getContactState(long contactId) {
        return contacts.get(contactId);
    }

    public synchronized void onPublicationSucceeded(long userId) {
        publications.put(userId, Publication.PUBLISHED);
    }

    public synchronized void onPublicationRetrying(long userId) {
        publications.put(userId, Publication.RETRYING);
    }

    public synchronized void onPublicationFailed(long userId) {
        publications.put(userId, Publication.FAILED);
    }

    /**
     * Not synchronized because it touches neither map.
     */
    public void onSubscriptionRequest(long userId, long subscriptionId, String from, String name, String note) {
        Logger.log("PresenceState", "subscription request " + subscriptionId + " from " + from);
    }

    public synchronized void onSubscriptionTerminated(long userId, long contactId, String reason) {
        contacts.remove(contactId);
    }

    /**
     * A later status replaces the earlier one; userId and note are not kept.
     */
    public synchronized void onContactStatus(long userId, long contactId, ContactState state, String note) {
        contacts.put(contactId, state);
    }

    public synchronized void onContactTerminated(long userId, long contactId, RejectionType reason, String note) {
        contacts.remove(contactId);
    }

    public void onContactRetrying(long userId, long contactId) {
        Logger.log("PresenceState", "contact " + contactId + " retrying");
    }
}
