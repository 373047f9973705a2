package valnorel;

import java.nio.charset.StandardCharsets;

public final class StringUtils {

    private StringUtils() {
    }

    public static String join(String[] items, String separator) {
        return items == null ? null : String.join(separator, items);
    }

    /**
     * Message bodies arrive from the engine as UTF-8 bytes.
     */
    public static String fromBytes(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Drops surrounding and inner whitespace, as typed host names may carry.
     */
    public static String normalize(String input) {
        return input == null ? "" : input.replaceAll("\\s+", "");
    }
}
