// Stand-in for the native VoIP engine: its Android audio bridge. The engine asks for it when a
// call gets media; the stand-in moves no audio and only gives the device's audio parameters.
package valnorel;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ExternalAudio
{
    /**
     * The real bridge opens the device in the given audio mode here; no audio is moved.
     */
    public ExternalAudio(PushController engine, int audioMode)
    {
    }

    public static int getSampleRate()
    {
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * The device's minimum playback buffer for mono 16-bit PCM, in frames.
     */
    public static int getFramesPerBuffer()
    {
        return AudioTrack.getMinBufferSize(getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT) / 2;
    }
}
