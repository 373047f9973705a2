/*
 * Uploads crash reports from two sources on an IO coroutine scope: native crash dump files found
 * under the external-storage dump path, and reports kept in CrashReportStore. start runs one pass
 * over the dumps and then over the stored reports. Only after that pass does onStateChanged react
 * to the network coming back, which repeats the stored-report pass. Each report that is sent, or
 * rejected as too large, is deleted, so a later pass only retries what failed.
 */
package valnorel

import android.content.Context
import com.valnorel.android.phone.ValnorelApp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CrashReportsSender : NetworkConnection.StateListener {
    private val TAG: String = "AllCrashReportsSender"

    private val scope = CoroutineScope(Dispatchers.IO)

    private val reportStore = CrashReportStore(ValnorelApp.getContext())

    /**
     * Stays false until the first pass in start finishes, so network changes before then start no
     * extra pass.
     */
    private var sendingEnabled = false

    /**
     * Cap on the native reports kept in each pass of sendCrashReports; older ones beyond it are
     * deleted unsent.
     */
    private val maxReports = 100

    fun start(context: Context) {
        scope.launch {
            sendNativeCrashes(context)
            sendCrashReports()
            sendingEnabled = true
        }
    }

    /**
     * Only a change to CONNECTED triggers a retry; other states are ignored.
     */
    override fun onStateChanged(state: NetworkConnection.NetworkState) {
        if (sendingEnabled) {
            if (state == NetworkConnection.NetworkState.CONNECTED) {
                Logger.log(TAG, "onNetworkConnectionChange")
                onNetworkConnected()
            }
        }
    }

    private fun onNetworkConnected() {
        scope.launch {
            sendCrashReports()
        }
    }

    suspend fun sendNativeCrashes(activityContext: Context) {
        val storagePaths = getStoragePaths()
        if (!storagePaths.hasExternalStorage()) {
            Logger.log(TAG, "sendNativeCrashes cannot read external storage")
            return
        }

        val dumpFiles = File(storagePaths.getDumpPath()).listFiles()
        if (dumpFiles == null) {
            Logger.log(TAG, "sendNativeCrashes - dumpFiles is null")
            return
        }

        Logger.log(TAG, "sendNativeCrashes - dumpFiles=" + dumpFiles.toList())

        // A ReportException for one dump is logged and the loop goes on; that dump file stays on
        // disk for a later start.
        for (dumpFile in dumpFiles) {
            Logger.log(
                TAG,
                "sendNativeCrashes - try to send dump files dumpFile=$dumpFile",
            )

            if (dumpFile.isDirectory) {
                continue
            }

            val nativeCrashDump = NativeCrashDump(dumpFile)
            // Dumps that NativeCrashDump marks as failed are skipped but not deleted.
            if (nativeCrashDump.isFailed) {
                continue
            }

            try {
                val crashReport = nativeCrashDump.report(activityContext)
                Logger.log(
                    TAG,
                    "sendNativeCrashes - start sendReport " +
                        "report.getFilename()=" + crashReport.getFilename(),
                )
                sendReport(dumpFile.path, crashReport)
            } catch (e: ReportException) {
                Logger.log(TAG, "sendNativeCrashes $e")
            }
        }
    }

    suspend fun sendCrashReports() {
        val filenames = reportStore.getFiles()
        val nativeCrashReportFilenames =
            reportStore.getNativeReports()
        val filesToKeep = HashSet<String>()
        // Example: with 105 native reports, sorting the names descending keeps the first 100, and
        // the 5 with the lowest names are deleted below rather than sent.
        val limitExceeded = nativeCrashReportFilenames.size > maxReports

        // Only the newest native reports (by descending file name) are kept
        if (limitExceeded) {
            nativeCrashReportFilenames.sortDescending()
            filesToKeep.addAll(
                nativeCrashReportFilenames.toList().subList(0, maxReports),
            )
        }

        Logger.log(TAG, Logger.format("files.length=%s", filenames.size))
        Logger.log(
            TAG,
            Logger.format("native reports size=%s", nativeCrashReportFilenames.size),
        )

        for (filename in filenames) {
            try {
                Logger.log(TAG, Logger.format("create report for file : %s", filename))
                val crashReport = CrashReport.fromFile(ValnorelApp.getContext(), filename)
                if (crashReport is NativeCrashReport) {
                    // Non-native reports are always sent; native ones are dropped only when the
                    // cap is exceeded and their name is not among those kept.
                    if (limitExceeded && !filesToKeep.contains(filename)) {
                        crashReport.delete()
                        continue
                    }
                }
                sendReport(filename, crashReport)
            } catch (e: ReportException) {
                // A file that cannot be turned into a report, or whose send throws a
                // ReportException, is deleted by name through the app context.
                deleteCorruptedFile(filename)
            }
        }
    }

    /**
     * filename is only used for logging. A false result from send keeps the report for a retry,
     * while ReportTooLargeException deletes it instead of retrying.
     */
    suspend fun sendReport(filename: String, report: CrashReport) {
        Logger.log(
            TAG,
            Logger.format("sendReport - start sending report for file : %s", filename),
        )
        try {
            if (report.send()) {
                Logger.log(TAG, "sendReport - report was sent")
                report.delete()
            } else {
                Logger.log(
                    TAG,
                    "sendReport - report has failed to be sent " + report.getFilename(),
                )
            }
        } catch (reportRejectedException: ReportTooLargeException) {
            Logger.log(TAG, "Report is too large $reportRejectedException")
            report.delete()
        }
    }

    private fun deleteCorruptedFile(filename: String) {
        Logger.log(TAG, Logger.format("deleteCorruptedFile filename=%s", filename))
        val deletionSuccess = ValnorelApp.getContext().deleteFile(filename)
        Logger.log(TAG, Logger.format("deleteCorruptedFile result=%s", deletionSuccess))
    }
}
