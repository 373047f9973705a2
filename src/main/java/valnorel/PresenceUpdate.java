package valnorel;

/**
 * Whether the app's own presence is to be published, as the licence and settings allow now.
 */
public class PresenceUpdate {
    private final boolean publishing;

    PresenceUpdate(boolean publishing) {
        this.publishing = publishing;
    }

    public boolean isPublishing() {
        return publishing;
    }
}
