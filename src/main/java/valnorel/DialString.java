package valnorel;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * A number on its way to the engine, rewritten by the number rewriting settings of the account that
 * calls (the default account): with rewriting on, the dial prefix takes the place of a leading "+"
 * (and of the country's calling code after it, with remove-country-code on); the characters to
 * strip are dropped; a phone number loses its spaces.
 */
public class DialString {
    private String number;
    private final NumberPrefix prefix;

    public DialString(String number) {
        this.number = number != null ? number.trim() : "";
        StoredAccount account = AccountManager.getInstance().getDefaultAccount();
        prefix = account != null ? AppDatabase.getInstance().getNumberPrefix(account.getAccountId()) : new NumberPrefix();
    }

    /**
     * "+4930123" with prefix "00" gives "004930123", or "0030123" when Germany's code is removed.
     */
    public void applyDialPrefix() {
        String dialPrefix = prefix.getNumberRewritingPrefix();
        if (!prefix.isRewritingEnabled() || dialPrefix == null || !number.startsWith("+")) {
            return;
        }
        String rest = number.substring(1);
        String country = prefix.getNumberRewritingCountry();
        if (prefix.isRemoveCountryCode() && country != null && !country.isEmpty()) {
            String code = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.toUpperCase(Locale.US)));
            if (rest.startsWith(code)) {
                rest = rest.substring(code.length());
            }
        }
        number = dialPrefix + rest;
    }

    /**
     * "(030) 12-34" with "-()" to strip gives "030 1234".
     */
    public void removeRewriteChars() {
        String strip = prefix.getStripCharacters();
        if (prefix.isStripDialEnabled() && strip != null) {
            StringBuilder kept = new StringBuilder();
            for (char c : number.toCharArray()) {
                if (strip.indexOf(c) < 0) {
                    kept.append(c);
                }
            }
            number = kept.toString();
        }
    }

    /**
     * A phone number (not a SIP address) loses its spaces.
     */
    public void rewriteNumber() {
        if (number.matches("[+0-9*# ]+")) {
            number = number.replace(" ", "");
        }
    }

    @Override
    public String toString() {
        return number;
    }
}
