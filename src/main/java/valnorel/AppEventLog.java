package valnorel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's event log: registrations and calls, kept in memory and, when enabled, mirrored to
 * logcat; flush() exports it to the app's log.
 */
public final class AppEventLog {

    private static final AppEventLog INSTANCE = new AppEventLog();

    private final List<String> events = new ArrayList<>();
    private ExportableLogger logcat;
    private Context context;
    private AppConfig config;

    private AppEventLog() {
    }

    public static AppEventLog getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, AppConfig config) {
        this.context = context;
        this.config = config;
        record("init " + context.getPackageName() + (config.isLoaded() ? "" : ", config not loaded"));
    }

    public void onAccountsRegistered() {
        record("accounts registered");
    }

    public void onNoAccountsRegistered() {
        record("no accounts registered");
    }

    public void onCallStarted() {
        record("call started");
    }

    public void onCallEnded() {
        record("call ended");
    }

    public synchronized void setLogcatLoggerEnabled(boolean enabled) {
        logcat = enabled ? new LogcatLogger() : null;
    }

    /**
     * Writes the kept events to the app's log and clears them.
     */
    public synchronized void flush() {
        for (String event : events) {
            Logger.log("AppEventLog", event);
        }
        events.clear();
    }

    public synchronized void release() {
        events.clear();
        logcat = null;
    }

    private synchronized void record(String event) {
        events.add(System.currentTimeMillis() + " " + event);
        if (logcat != null) {
            logcat.log("AppEventLog", event);
        }
    }
}
