package valnorel;

/**
 * Codec ids as the engine reports them.
 */
public final class CodecUtils {

    private CodecUtils() {
    }

    /**
     * The list holds a codec that is none of the engine's audio codecs, that is a video codec.
     */
    public static boolean containsVideoCodec(int[] codecIds) {
        if (codecIds == null) {
            return false;
        }
        for (int id : codecIds) {
            try {
                AudioCodec.fromId(id);
            } catch (IllegalArgumentException e) {
                return true;
            }
        }
        return false;
    }
}
