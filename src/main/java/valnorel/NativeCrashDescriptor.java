/*
 * Reads the JSON descriptor that goes with a native crash dump, and the optional companion file
 * with a "log_" prefix that names the crash's log files. create builds the descriptor path from
 * the dump's name without its extension plus ".json" in the dump descriptor directory. The
 * constructor then loads the crash time and id from that file. If a matching "log_<name>.json"
 * exists, it is parsed into a LogDescriptor. LogDescriptor's static methods scan the whole
 * directory for "log_" files, and delete removes the descriptor together with its companion file.
 */
package valnorel;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCrashDescriptor extends CrashFile {

    /**
     * Marks companion log files. listLogFiles also filters on it, so any file in the directory
     * whose name starts with "log_" is treated as a log descriptor.
     */
    private static final String DUMP_DESCRIPTOR_LOG_NAME_PREFIX = "log_";

    private long crashId;
    private long crashTime;

    private LogDescriptor logDescriptor;

    /**
     * Holds the names of the app log, the library log and the older library log for one crash.
     * optString returns an empty string for a missing key, so callers test isEmpty rather than
     * null.
     */
    public static class LogDescriptor {
        private String appLogName;
        private String libraryLogName;
        private String libraryLogNameOld;

        /**
         * Private, so instances come only from load and from the two scanning methods.
         */
        private LogDescriptor(File journalFile) throws IOException, JSONException {
            String contents = FileUtilsImpl.readText(journalFile);
            JSONObject jsonObject = new JSONObject(contents);
            appLogName = jsonObject.optString("appLogName");
            libraryLogName = jsonObject.optString("libraryLogName");
            libraryLogNameOld = jsonObject.optString("libraryLogNameOld");
        }

        String getAppLogName() {
            return appLogName;
        }

        String getLibraryLogName() {
            return libraryLogName;
        }

        String getLibraryLogNameOld() {
            return libraryLogNameOld;
        }

        /**
         * Collects the current and the old library log name from every "log_" file. Empty names
         * are skipped, and a file that cannot be read or parsed is logged and skipped. Duplicates
         * are kept. Example: one file with libraryLogName "a" and an empty libraryLogNameOld, plus
         * one unreadable file, gives ["a"].
         */
        public static List<String> getLibraryLogNames() {
            List<File> logFiles = listLogFiles();

            List<String> names = new ArrayList<>();

            for (File logFile : logFiles) {
                try {
                    LogDescriptor descriptor = new LogDescriptor(logFile);
                    String logName = descriptor.getLibraryLogName();
                    String logOldName = descriptor.getLibraryLogNameOld();

                    Logger.log("Logging", "getLibraryLogNames: libraryLogName=" + logName + "\n libraryLogNameOld=" + logOldName);
                    if (!logName.isEmpty()) {
                        names.add(logName);
                    }

                    if (!logOldName.isEmpty()) {
                        names.add(logOldName);
                    }
                } catch (IOException | JSONException e) {
                    Log.e("Logging", "Error while reading log descriptors - library  log names " + e.getMessage());
                }
            }

            return names;
        }

        /**
         * Works like getLibraryLogNames but collects only app log names. The result may be empty
         * but is never null.
         */
        public static List<String> getAppLogNames() {
            List<File> logFiles = listLogFiles();

            List<String> names = new ArrayList<>();

            for (File logFile : logFiles) {
                try {
                    LogDescriptor descriptor = new LogDescriptor(logFile);
                    String logName = descriptor.getAppLogName();
                    Logger.log("Logging", "getAppLogNames: appLogName=" + logName);
                    if (!logName.isEmpty()) {
                        names.add(logName);
                    }
                } catch (IOException | JSONException e) {
                    Log.e("Logging", "Error while reading log descriptors - app log names " + e.getMessage());
                }
            }

            return names;
        }

        /**
         * Returns an empty list when listFiles gives null for a missing or unreadable directory,
         * so callers need no null check. The order follows listFiles and is not sorted.
         */
        private static List<File> listLogFiles() {
            StoragePaths storagePaths = StoragePathsKt.getStoragePaths();

            final String logsStoredDirectory = storagePaths.getDumpDescriptorPath();
            File logsDir = new File(logsStoredDirectory);
            List<File> logFiles = new ArrayList<>();

            File[] files = logsDir.listFiles();
            if (files == null){
                return logFiles;
            }

            for (File f : files) {
                if(f.getName().startsWith(DUMP_DESCRIPTOR_LOG_NAME_PREFIX)) {
                    logFiles.add(f);
                }
            }

            return logFiles;
        }
    }

    /**
     * Private, so instances come from create. load runs here, and a missing or malformed
     * descriptor fails construction with IOException or JSONException.
     */
    private NativeCrashDescriptor(File descriptorFile) throws IOException, JSONException {
        super(descriptorFile);

        load();
    }

    public boolean delete() {
        // Builds the companion's path from the descriptor's own file name in the same directory.
        // For ".../abc.json" this gives ".../log_abc.json".
        final String logNameFromJsonPath = DUMP_DESCRIPTOR_LOG_NAME_PREFIX + getFile().getName();
        String absolutePath = getFile().getAbsolutePath();

        String logAbsolutePath = absolutePath.substring(0,  absolutePath.lastIndexOf("/") + 1) + logNameFromJsonPath;

        File logFromJsonFile = new File(logAbsolutePath);

        // A companion that doesn't exist counts as deleted. The descriptor delete is tried even
        // when the companion delete failed, and true comes back only if both steps succeed.
        boolean logFileDeleted = true;
        if (logFromJsonFile.exists()) {
            logFileDeleted = logFromJsonFile.delete();
        }

        boolean descriptorFileDeleted;
        descriptorFileDeleted = getFile().delete();

        return descriptorFileDeleted && logFileDeleted;
    }

    long getCrashTime() {
        return crashTime;
    }

    long getCrashId() {
        return crashId;
    }

    LogDescriptor getLogDescriptor() {
        return logDescriptor;
    }

    private void load() throws IOException, JSONException {
        String contents = FileUtilsImpl.readText(getFile());
        JSONObject jsonObject = new JSONObject(contents);

        // getLong throws JSONException when key "6" or "7" is missing or not a number, and that
        // fails construction.
        crashTime = jsonObject.getLong("6");
        crashId = jsonObject.getLong("7");

        final String logsStoredDirectory = StoragePathsKt.getStoragePaths().getDumpDescriptorPath();
        final String logDescriptorFileName = DUMP_DESCRIPTOR_LOG_NAME_PREFIX + this.getNameWithoutExtension() + ".json";
        // The directory path is joined by plain concatenation, so it is expected to end in a
        // separator.
        File logDescriptorJsonFile = new File(logsStoredDirectory + logDescriptorFileName);
        // logDescriptor stays null when the companion is absent. NativeCrashDump checks for that
        // null to choose its collector.
        if (logDescriptorJsonFile.exists() && !logDescriptorJsonFile.isDirectory()) {
            logDescriptor = new LogDescriptor(logDescriptorJsonFile);
        }
    }

    /**
     * The lookup uses only the dump's name without extension. For a dump "abc.dmp" it reads
     * "<descriptor dir>abc.json".
     */
    public static NativeCrashDescriptor create(CrashFile crashFile) throws IOException, JSONException {
        // Find the descriptor file
        String filename = crashFile.getNameWithoutExtension();
        final String descriptorFileName = StoragePathsKt.getStoragePaths().getDumpDescriptorPath()+filename+".json";
        return new NativeCrashDescriptor(new File(descriptorFileName));
    }
}
