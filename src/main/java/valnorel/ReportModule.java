/*
 * Dagger calls `provideRestApi` whenever it injects a `RestApi`. Each call builds a Retrofit
 * client whose base URL is read from config at that moment, with a scalars converter so request
 * bodies and replies are plain strings.
 */
package valnorel;

import dagger.Module;
import dagger.Provides;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Provides the report server client; its base URL is config 1313.
 */
@Module
public class ReportModule {

    @Provides
    static RestApi provideRestApi() {
        return new Retrofit.Builder()
                .baseUrl(ConfigFactory.getInstance().getString(1313))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(RestApi.class);
    }
}
