package valnorel;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * A colour darker than mid-grey, so that text on it is to be light.
     */
    public static boolean isDark(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.5;
    }
}
