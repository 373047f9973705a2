package valnorel;

/**
 * Holds the app's component once the app has built it.
 */
public final class AppComponentProvider {

    private static final AppComponentProvider INSTANCE = new AppComponentProvider();

    private volatile AppComponent component;

    private AppComponentProvider() {
    }

    public static AppComponentProvider getInstance() {
        return INSTANCE;
    }

    public AppComponent getComponent() {
        return component;
    }

    void setComponent(AppComponent component) {
        this.component = component;
    }
}
