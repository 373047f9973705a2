/*
 * Pairs a native crash dump file with its descriptor and turns the two into one stored
 * NativeCrashReport. The constructor tries to load the descriptor and sets a failure flag instead
 * of throwing. report collects the crash data, stores the report, then deletes the descriptor. A
 * new NativeCrashDump built later for the same dump then finds no descriptor and is flagged as
 * failed.
 */
package valnorel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeCrashDump extends CrashFile {

    private NativeCrashDescriptor descriptor;
    /**
     * Set when loading the descriptor threw, and descriptor then stays null.
     */
    private boolean failed = false;

    NativeCrashDump(File dump) {
        super(dump);
        try {
            descriptor = NativeCrashDescriptor.create(this);
        } catch (IOException | JSONException e) {
            Log.i("NativeCrashDump", "NativeCrashDump - Failed to create native crash descriptor, may be already reported", e);
            failed = true;
        }
    }

    public CrashReport report(Context context) throws ReportException {
        Log.i("NativeCrashDump", "report");

        if (!isFailed() && descriptor != null) {
            CrashCollector collector = createCollector(descriptor);
            JSONObject jsonContents = collector.collect(context);
            if (DebugFlags.isVerbose()) {
                Log.d("NativeCrashDump", "report - jsonObject=" + jsonContents);
            }
            CrashReport crashReport = new NativeCrashReport(context, jsonContents);
            // The report is stored before the descriptor is deleted. If that deletion fails, the
            // stored report stays on disk but the caller gets ReportException instead of it.
            crashReport.store();
            if (!descriptor.delete()) {
                String errString = "Native crash descriptor cannot be deleted";
                Log.w("NativeCrashDump", "report - " + errString);
                throw new ReportException(errString);
            }
            return crashReport;
        }

        // Reached when descriptor loading failed. The message assumes this is because the dump was
        // reported before.
        String errString = "This crash report is already created";
        Log.w("NativeCrashDump", "report - " + errString);
        throw new ReportException(errString);
    }

    boolean isFailed() {
        return failed;
    }

    /**
     * With a log descriptor, the collector also gets the three log names, any of which may be
     * empty strings. Without one, it gets only the crash time, id and dump path.
     */
    private CrashCollector createCollector(NativeCrashDescriptor descriptor) {
        CrashCollector collector;
        NativeCrashDescriptor.LogDescriptor logDescriptor = descriptor.getLogDescriptor();
        if (logDescriptor != null) {
            Log.i("NativeCrashDump", "createNativeCrashCollector - with logging");
            collector = new NativeCrashCollector(
                    descriptor.getCrashTime(),
                    descriptor.getCrashId(),
                    getFile().getAbsolutePath(),
                    logDescriptor.getAppLogName(),
                    logDescriptor.getLibraryLogName(),
                    logDescriptor.getLibraryLogNameOld()
            );
        } else {
            Log.i("NativeCrashDump", "createNativeCrashCollector - without logging");
            collector = new NativeCrashCollector(
                    descriptor.getCrashTime(),
                    descriptor.getCrashId(),
                    getFile().getAbsolutePath()
            );
        }
        return collector;
    }

}
