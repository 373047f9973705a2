package valnorel;

/**
 * The number rewriting settings of one account: characters to strip from a dialled number, and
 * the country whose calling code is replaced by the dial prefix.
 */
public class NumberPrefixBase {

    public int id;
    public int accountId;
    public boolean stripDialCharactersEnabled;
    public String charactersToStrip;
    public boolean numberRewritingEnabled;
    public String numberRewritingCountry;
    public String numberRewritingPrefix;
    public boolean removeCountryCode;

    public boolean isStripDialEnabled() {
        return stripDialCharactersEnabled;
    }

    public String getStripCharacters() {
        return charactersToStrip;
    }

    public boolean isRewritingEnabled() {
        return numberRewritingEnabled;
    }

    public String getNumberRewritingCountry() {
        return numberRewritingCountry;
    }

    public String getNumberRewritingPrefix() {
        return numberRewritingPrefix;
    }

    public boolean isRemoveCountryCode() {
        return removeCountryCode;
    }
}
