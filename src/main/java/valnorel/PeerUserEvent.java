package valnorel;

/**
 * The status of a watched peer of an account changed.
 */
public class PeerUserEvent {
    private final long userId;
    private final String peer;

    public PeerUserEvent(long userId, String peer) {
        this.userId = userId;
        this.peer = peer;
    }

    public long getUserId() {
        return userId;
    }

    public String getPeer() {
        return peer;
    }
}
