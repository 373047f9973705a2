package valnorel;

/**
 * Readies the video side for a change of a call's video: frames still queued are dropped.
 */
public final class CallPreparer {
    private CallPreparer() {
    }

    public static void prepare() {
        VideoManager.getInstance().clearFrames();
    }
}
