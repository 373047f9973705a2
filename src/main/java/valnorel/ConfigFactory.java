package valnorel;

/**
 * The one configuration object of the app; every static accessor and the injected AppConfig
 * return this same instance.
 */
public class ConfigFactory extends AppConfig {

    private static final ConfigFactory INSTANCE = new ConfigFactory();

    private ConfigFactory() {
    }

    public static ConfigFactory getInstance() {
        return INSTANCE;
    }

    public static ConfigFactory getConfig() {
        return INSTANCE;
    }

    public static ConfigFactory getConfiguration() {
        return INSTANCE;
    }

    public static ConfigFactory getResources() {
        return INSTANCE;
    }
}
