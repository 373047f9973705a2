package valnorel;

/**
 * Set when a settings change alters the navigation drawer; the main screen rebuilds the drawer
 * menu on its next resume and clears the flag.
 */
public class PreferenceTracker {
    private static volatile boolean navigationChanged;

    public static boolean isNavigationChanged() {
        return navigationChanged;
    }

    public static void setNavigationChanged(boolean changed) {
        navigationChanged = changed;
    }
}
