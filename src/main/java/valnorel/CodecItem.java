package valnorel;

/**
 * One codec in a codec list, general or of an account, in list order.
 */
public class CodecItem {

    public int accountId = -1;
    public int entryId;
    public int codecId;
    public String codecKey = "";
    public String name = "";
    public boolean isActive;
    public boolean isEnabled = true;
    public int order;
}
