package valnorel;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays a call tone until stopped: 1 the call-waiting tone, 2 the ringing of an incoming call.
 */
public class ToneRunner {
    private final int type;
    private ToneGenerator generator;

    public ToneRunner(int type) {
        this.type = type;
    }

    public synchronized void start() {
        if (generator != null) {
            return;
        }
        try {
            generator = new ToneGenerator(type == 1 ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING, 80);
            generator.startTone(type == 1 ? ToneGenerator.TONE_SUP_CALL_WAITING : ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            // The tone generator is busy or missing; the call goes on without the tone.
            Logger.error("ToneRunner", "no tone: " + e.getMessage());
            generator = null;
        }
    }

    public synchronized void stop() {
        if (generator != null) {
            generator.stopTone();
            generator.release();
            generator = null;
        }
    }
}
