package valnorel;

/**
 * Action strings for Intents used by this package.
 */
public final class AppActions {
    private AppActions() {
    }

    /**
     * Intent action to exit the application.
     */
    public static String exitAction() {
        // Being a method rather than a constant, the string is not copied into callers at compile
        // time.
        return "com.valnorel.android.app.ui.EXIT";
    }
}
