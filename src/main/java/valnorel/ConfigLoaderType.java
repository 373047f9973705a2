package valnorel;

/**
 * The config sources; each names the file in the app's assets it loads.
 */
public enum ConfigLoaderType {
    LOCAL_FILE_ANDROID_SPECIFIC_CONFIG_LOADER("config/android.properties");

    private final String assetPath;

    ConfigLoaderType(String assetPath) {
        this.assetPath = assetPath;
    }

    public String getAssetPath() {
        return assetPath;
    }
}
