package valnorel;

import dagger.Module;
import dagger.Provides;

/**
 * The app-wide objects: the one configuration.
 */
@Module
public class AppModule {

    @Provides
    static AppConfig provideAppConfig() {
        return ConfigFactory.getInstance();
    }
}
