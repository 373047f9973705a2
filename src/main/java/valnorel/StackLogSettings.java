package valnorel;

/**
 * Remote stack logging (config 1303): where the engine sends its log (config 1304 host, 1305
 * port) and where it keeps its stack log.
 */
public class StackLogSettings {

    private static final int STACK_LOG_LEVEL = 5;

    public String getRemoteLogHost() {
        return ConfigFactory.getInstance().getString(1304);
    }

    public int getRemoteLogPort() {
        return ConfigFactory.getInstance().getInt(1305);
    }

    public String getStackLogPath() {
        return StoragePathsKt.getStoragePaths().getLogPath() + "stack.log";
    }

    public int getStackLogLevel() {
        return STACK_LOG_LEVEL;
    }
}
