package valnorel;

/**
 * A number on its way to the engine, rewritten by the dialing settings: the characters to strip
 * (212, 213) and, with number rewriting on (214), the dial prefix (216) in place of a leading "+".
 */
public class DialString {
    private String number;

    public DialString(String number) {
        this.number = number != null ? number.trim() : "";
    }

    /**
     * "+4930123" with prefix "00" gives "004930123".
     */
    public void applyDialPrefix() {
        String prefix = ConfigFactory.getInstance().getString(216);
        if (ConfigFactory.getInstance().getBoolean(214) && prefix != null && !prefix.isEmpty()
                && number.startsWith("+")) {
            number = prefix + number.substring(1);
        }
    }

    /**
     * "(030) 12-34" with "-()" to strip gives "030 1234".
     */
    public void removeRewriteChars() {
        String strip = ConfigFactory.getInstance().getString(213);
        if (ConfigFactory.getInstance().getBoolean(212) && strip != null) {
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
        if (number.indexOf('@') < 0 && number.matches("[+0-9*# ]+")) {
            number = number.replace(" ", "");
        }
    }

    @Override
    public String toString() {
        return number;
    }
}
