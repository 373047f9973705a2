package valnorel;

/**
 * Where the engine writes its debug log, and its size limit (config 1308, bytes; 0: none).
 */
public final class SipConfig {

    private SipConfig() {
    }

    public static String getResipLogPath() {
        return StoragePathsKt.getStoragePaths().getLogPath() + "resip.log";
    }

    public static boolean hasLogFileLimit() {
        return ConfigFactory.getInstance().getInt(1308) > 0;
    }
}
