package valnorel;

/**
 * The audio codec rows of the accounts.
 */
public class AccountCodecs {

    public class AccountCodecEntry extends AccountCodec {
    }
}
