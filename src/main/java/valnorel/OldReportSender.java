/*
 * Shared state and callbacks for the report upload threads. sendingSet holds the filenames an
 * upload task has claimed; it is static, so every instance and thread sees the same set. running
 * is a static flag that ReportSendThread uses to skip a pass while another is in progress. Threads
 * claim names while holding lock. Each LogSendTask started here reports back through onReportSent
 * or onReportSendFailed, and both release the name so it can be claimed again.
 */
package valnorel;

import android.util.Log;

import com.valnorel.android.phone.ValnorelApp;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class OldReportSender implements LogSendTask.LogSendListener {
    final CrashReportStore        storage;
    static volatile boolean running;

    /**
     * Each single operation on ConcurrentSkipListSet is thread-safe. Callers hold lock so that the
     * contains check and the add act as one step.
     */
    static final Set<String> sendingSet = new ConcurrentSkipListSet<>();

    /**
     * Will be used for synchronized blocks to protect sendingSet and other
     * members in this class that may be shared between multiple threads
     */
    final Object lock = new Object();

    public OldReportSender() {
        storage = new CrashReportStore(ValnorelApp.getContext());
    }

    @Override
    public void onReportSent(String filename) {
        Logger.log("OldReportSender", Logger.format("onReportSend filename=%s", filename));
        release(filename);
    }

    @Override
    public void onReportSendFailed(String filename) {
        Logger.log("OldReportSender", Logger.format("onReportSendFailed filename=%s",filename));
        release(filename);
    }

    /**
     * This instance is set as listener before start, so the task's result always comes back to
     * release.
     */
    final void startSender(String fileStored, CrashReport report) {
        Log.i("OldReportSender", "sendReport - start ReportSender\n" +
                " fileStored=" + fileStored);

        LogSendTask sender = new LogSendTask(report);
        sender.setListener(this);

        Logger.log("OldReportSender", Logger.format("start report sender for file : %s", fileStored));
        sender.start();
    }

    final void deleteCorruptedFile(String fileStored) {
        Logger.log("OldReportSender", Logger.format("deleteCorruptedFile filename=%s", fileStored));
        // Context.deleteFile resolves fileStored in the app's private files directory. It returns
        // false when there is no such file.
        boolean result = ValnorelApp.getContext().deleteFile(fileStored);
        Logger.log("OldReportSender", Logger.format("deleteCorruptedFile result=%s", result));
    }

    /**
     * A name that is not in the set is ignored, so a second callback for the same file does
     * nothing.
     */
    private void release(String filename) {
        String loggerMsg = Logger.format("release - filename=%s", filename);
        Logger.log("OldReportSender", loggerMsg);
        Log.i("OldReportSender", loggerMsg);
        synchronized (lock) {
            if (sendingSet.contains(filename)) {
                loggerMsg =
                        Logger.format("release - remove from sendingSet\n" +
                                " filename=%s", filename);
                Logger.log("OldReportSender", loggerMsg);
                Log.i("OldReportSender", loggerMsg);

                sendingSet.remove(filename);
            }
        }
    }
}
