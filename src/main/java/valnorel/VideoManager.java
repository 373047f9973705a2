/*
 * A process-wide singleton that records engine video callbacks for each call id. It keeps the last
 * reported frame size and the newest Y, U and V planes in two maps, which are shared and guarded
 * by the instance lock. Video start and stop turn the video flag on the matching CallSession on or
 * off and push the update through CallManager, which keys calls by the decimal string of the id.
 */
package valnorel;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's video events: a call's video starting or stopping and the frames it receives.
 */
public class VideoManager {
    private static VideoManager instance;
    private final Map<Long, int[]> frameSizes = new HashMap<>();
    private final Map<Long, byte[][]> lastFrames = new HashMap<>();

    /**
     * The instance is created lazily under the class lock, so concurrent first calls still share
     * one instance.
     */
    public static synchronized VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    public void onVideoStarted(long callId, long threadId, int codec) {
        setVideo(callId, true);
    }

    public void onVideoStopped(long callId, long threadId) {
        // Only the map removal holds the lock; setVideo runs after it without the lock.
        synchronized (this) {
            frameSizes.remove(callId);
            lastFrames.remove(callId);
        }
        setVideo(callId, false);
    }

    public synchronized void onVideoFormatSelected(long callId, int direction, int width, int height, float fps) {
        frameSizes.put(callId, new int[] {width, height});
    }

    /**
     * Keeps the newest frame (its Y, U and V planes) of the call.
     */
    public synchronized void onVideoFrameIYUV(long callId, long threadId, int width, int height,
            byte[] y, byte[] u, byte[] v, int pitchY, int pitchU, int pitchV) {
        frameSizes.put(callId, new int[] {width, height});
        // The plane arrays are stored as passed in, without copying, and each new frame replaces
        // the previous one for that call.
        lastFrames.put(callId, new byte[][] {y, u, v});
    }

    public synchronized void clearFrames() {
        lastFrames.clear();
    }

    private void setVideo(long callId, boolean enabled) {
        CallManager callManager = CallManager.getInstance();
        // CallManager looks calls up by string, so callId 41 becomes "41".
        CallSession call = callManager.getCall(String.valueOf(callId));
        // If the call is unknown, for example because it has already ended, nothing changes.
        if (call != null) {
            call.enableVideo(enabled);
            callManager.updateCall(call);
        }
    }
}
