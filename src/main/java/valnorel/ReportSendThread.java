/*
 * One pass over stored reports that starts an upload task for each filename not yet claimed in
 * OldReportSender.sendingSet, with a one-second pause after each file. sender must be set before
 * start. When there are more than 100 native reports, only the 100 whose names sort highest are
 * sent, and any other native report is deleted when the loop meets it. A file that fails to load
 * is deleted and its claim dropped. running skips the pass if another is in progress and is
 * cleared in finally.
 */
package valnorel;

import android.util.Log;

import com.valnorel.android.phone.ValnorelApp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class ReportSendThread extends Thread {

    OldReportSender sender;

    @Override
    public void run() {

        if (OldReportSender.running) {
            return;
        }

        OldReportSender.running = true;

        String[] files = sender.storage.listStoredReports();
        String[] nativeReports = sender.storage.listNativeReports();

        Set<String> set = new HashSet<>();
        // Example: with 150 native names, a descending sort puts the 100 highest names in set, and
        // the other 50 are deleted. With 100 or fewer, set stays empty, limitExceeded is false and
        // every native report is sent.
        boolean limitExceeded = nativeReports.length > 100;
        if (limitExceeded) {
            // Sort to get the last 100 reports
            Arrays.sort(nativeReports, Collections.reverseOrder());
            set.addAll(Arrays.asList(nativeReports).subList(0, 100));
        }

        Logger.log("OldReportSender", Logger.format("files.length=%s", files.length));
        Logger.log("OldReportSender", Logger.format("native reports size=%s",nativeReports.length));

        try {
            for (String fileStored : files) {
                // Always synchronize on the same lock when modifying sendingSet
                synchronized (sender.lock) {
                    Log.i("OldReportSender", "send - before the check\n" + " sendingSet=" + OldReportSender.sendingSet);
                    if (!OldReportSender.sendingSet.contains(fileStored)) {
                        try {
                            OldReportSender.sendingSet.add(fileStored);
                            Log.i("OldReportSender", "send - fileStored was added" +
                                    " \n sendingSet=" + OldReportSender.sendingSet);
                            Logger.log("OldReportSender", Logger.format("create report for file : %s", fileStored));

                            // This call throws ReportException
                            final CrashReport report = CrashReport.load(ValnorelApp.getContext(), fileStored);

                            // Here we differentiate native crashes
                            if (report instanceof NativeCrashReport) {
                                boolean remainingFilesAmongMostRecent = set.contains(fileStored);

                                if (limitExceeded && !remainingFilesAmongMostRecent) {
                                    report.delete();

                                } else {
                                    sender.startSender(fileStored, report);
                                }
                            } else {
                                sender.startSender(fileStored, report);
                            }

                        } catch (ReportException e) {
                            sender.deleteCorruptedFile(fileStored);
                            OldReportSender.sendingSet.remove(fileStored);
                        }
                    }
                }

                // Sleep before the next thread is spawned
                TimeUnit.SECONDS.sleep(1);
            }
        } catch (InterruptedException ignored) {
        } finally {
            OldReportSender.running = false;
        }
    }

}
