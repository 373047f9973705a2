package valnorel;

/**
 * Injects the objects the app creates itself (reports, server requests).
 */
public interface AppComponent {

    void inject(LogReport report);

    void inject(NativeCrashReport report);

    void inject(JavaCrashReport report);

    void inject(OemRequest request);

    void inject(OrderLockRequest request);

    void inject(OemVerifyRequest request);

    void inject(DeveloperPayloadLoader loader);

    LoginComponent plus(LoginModule module);
}
