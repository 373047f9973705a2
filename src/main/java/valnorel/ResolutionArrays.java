/*
 * Both arrays are built from the same list in the same order, so entry i, for example "640x480",
 * pairs with the value "i".
 */
package valnorel;

import java.util.List;

/**
 * The video resolution list's entries ("width x height") and values (the index, as
 * VideoSizeUtils reads it).
 */
public class ResolutionArrays {

    private ResolutionArrays() {}

    public static CharSequence[] toEntries(List<VideoParam> resolutions) {
        CharSequence[] entries = new CharSequence[resolutions.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = resolutions.get(i).getWidth() + "x" + resolutions.get(i).getHeight();
        }
        return entries;
    }

    public static CharSequence[] toEntryValues(List<VideoParam> resolutions) {
        CharSequence[] values = new CharSequence[resolutions.size()];
        for (int i = 0; i < values.length; i++) {
            // The value is the list position, not the size, so reordering the list changes what a
            // stored value selects.
            values[i] = String.valueOf(i);
        }
        return values;
    }

    public static String getDefaultSummary() {
        return VideoSizeUtilsKt.getDefaultWidth() + "x" + VideoSizeUtilsKt.getDefaultHeight();
    }
}
