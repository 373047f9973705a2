// Stand-in for the native VoIP engine: the audio settings it holds (no audio is played or
// recorded), and the media-network (STUN) configuration it asks for at start.
package valnorel;

public class AudioSettings
{
    public boolean echoCancellation;
    public boolean automaticGainControl;
    public boolean noiseSuppression;
    public boolean speakerGainEnabled;
    public int speakerGain;
    public int driver;
    public int resamplerMode;
    public int sampleRate;
    public int framesPerBuffer;
    public int audioSourcePreset;
    /**
     * False after any change, true once applyAudioSettings has handed the values to the audio
     * path.
     */
    public boolean applied;

    public static class Config
    {
        public final String stunServer;
        public final Integer stunPort;
        public final int stunRefreshPeriod;
        public final boolean stunDnsSrv;

        public Config(String stunServer, Integer stunPort, int stunRefreshPeriod, boolean stunDnsSrv)
        {
            this.stunServer = stunServer;
            this.stunPort = stunPort;
            this.stunRefreshPeriod = stunRefreshPeriod;
            this.stunDnsSrv = stunDnsSrv;
        }
    }
}
