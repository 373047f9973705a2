// Stand-in for the native VoIP engine: the audio codecs it knows. The constant names are the
// codec keys stored with the codec lists; the ids are the codec ids stored beside them.
package valnorel;

public enum AudioCodec
{
    CODEC_PCMU(0),
    CODEC_GSM(3),
    CODEC_G726(2),
    CODEC_PCMA(8),
    CODEC_G722(9),
    CODEC_G729(18),
    CODEC_SPEEX_NARROW(97),
    CODEC_SPEEX_WIDE(98),
    CODEC_SPEEX_ULTRA(99),
    CODEC_TEL_EVENT(101),
    CODEC_OPUS_NARROW(106),
    CODEC_OPUS_WIDE(107),
    CODEC_OPUS_SUPER(108),
    CODEC_OPUS_FULL(109);

    private final int id;

    AudioCodec(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Throws IllegalArgumentException for an id the engine does not know.
     */
    public static AudioCodec fromId(int id)
    {
        for (AudioCodec codec : values())
        {
            if (codec.id == id)
            {
                return codec;
            }
        }
        throw new IllegalArgumentException("Unknown codec id " + id);
    }
}
