package valnorel;

/**
 * The general codec list: the codecs the engine offers, with the user's choice.
 */
public class CodecConfig {

    private CodecConfig() {
    }

    public static class Entry extends AccountCodec {

        /** The engine can use this codec on this build. */
        public boolean isSupported = true;
        public boolean isVideo;
    }
}
