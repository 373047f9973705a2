package valnorel;

/**
 * A codec row as stored: the codec item plus its row id (0 until it is first saved).
 */
public class AccountCodec extends CodecItem {

    public int id;
}
