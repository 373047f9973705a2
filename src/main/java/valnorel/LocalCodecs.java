package valnorel;

/**
 * The video codec rows of the accounts.
 */
public class LocalCodecs {

    public class LocalCodecEntry extends AccountCodec {
    }
}
