/*
 * A background pass that turns each native dump file in the dump directory into a stored report
 * and starts an upload task for it. sender and context must be set before start: context builds
 * each report, and sender supplies the lock and the listener. It shares OldReportSender.sendingSet
 * with ReportSendThread, so a filename is claimed by one upload task at a time until
 * OldReportSender's callbacks release it.
 */
package valnorel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

class NativeCrashSendThread extends Thread {

    OldReportSender sender;
    Context         context;

    /**
     * Finds previously collected native crash dumps and sends them as reports
     * to the server.
     */
    @Override
    public void run() {
        StoragePaths storagePaths = StoragePathsKt.getStoragePaths();
        // Without external storage the dump directory cannot be read, so the pass ends at once.
        if (!storagePaths.hasExternalStorage()) {
            Log.i("OldReportSender", "sendNativeCrashReports cannot read external storage");
            return;
        }

        File dumpDirectory = new File(storagePaths.getDumpPath());
        File[] dumpFiles = dumpDirectory.listFiles();

        if (dumpFiles == null) {
            Log.i("OldReportSender", "sendNativeCrashReports - dumpFiles is null");
            return;
        }

        Log.i("OldReportSender", "sendNativeCrashReports - dumpFiles=" + Arrays.asList(dumpFiles));
        for (File dumpFile : dumpFiles) {
            Log.i("OldReportSender", "sendNativeCrashReports - try to send dump files dumpFile=" + dumpFile);
            // Directories are skipped. Dumps whose descriptor failed to load are skipped silently,
            // since the constructor already logged it.
            if (!dumpFile.isDirectory()) {
                NativeCrashDump nativeDump = new NativeCrashDump(dumpFile);
                if (!nativeDump.isFailed()) {
                    try {
                        AccountsHelper.ensureLoaded();
                        // report stores the report and deletes the descriptor. A ReportException
                        // is logged, and the loop moves on to the next dump.
                        CrashReport report = nativeDump.report(context);
                        synchronized (sender.lock) {
                            Log.i("OldReportSender", "sendNativeCrashReports - before the check\n" +
                                    " sendingSet=" + OldReportSender.sendingSet);
                            // If another task already holds this filename, no new task starts. The
                            // stored report is left as it is.
                            if (!OldReportSender.sendingSet.contains(report.getFilename())) {
                                OldReportSender.sendingSet.add(report.getFilename());
                                Log.i("OldReportSender", "sendNativeCrashReports - filename was added\n" +
                                        " sendingSet=" + OldReportSender.sendingSet);
                                Log.i("OldReportSender", "sendNativeCrashReports - start ReportSender\n" +
                                        " report.getFilename()=" + report.getFilename());
                                // The local sender is the new upload task. this.sender is the
                                // OldReportSender that receives its callbacks.
                                LogSendTask sender = new LogSendTask(report);
                                sender.setListener(this.sender);
                                sender.start();
                            }
                        }
                    } catch (ReportException e) {
                        Log.e("OldReportSender", "sendNativeCrashReports: ", e);
                    }
                }
            }
        }
    }
}
