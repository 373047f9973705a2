package valnorel;

import android.app.Application;
import android.util.Log;

/**
 * Stores a JavaCrashReport for an uncaught exception, for CrashReportsSender to send, then hands
 * the exception on to the handler that was the default before.
 */
public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Application app;
    private final Thread.UncaughtExceptionHandler previous;

    public AppExceptionHandler(Application app, Thread.UncaughtExceptionHandler previous) {
        this.app = app;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            new JavaCrashReport(app, new JavaCrashCollector(thread, throwable).collect(app)).store();
        } catch (ReportException | RuntimeException e) {
            Log.e("AppExceptionHandler", "Cannot store the crash report", e);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
