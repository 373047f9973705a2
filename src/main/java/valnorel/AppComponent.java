package valnorel;

/**
 * Injects the objects the app creates itself (reports, server requests).
 */
public interface AppComponent {

    void inject(LogReport report);

    void inject(NativeCrashReport report);

    void inject(JavaCrashReport report);
}
