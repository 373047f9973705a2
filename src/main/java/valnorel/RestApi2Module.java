package valnorel;

import android.os.Handler;
import android.os.Looper;

import dagger.Module;
import dagger.Provides;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * The licence server's client, at the address of config 2410. Replies are delivered on the main
 * thread, as Retrofit does on a device.
 */
@Module
public class RestApi2Module {

    @Provides
    static RestApi2 provideRestApi2() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(ConfigFactory.getInstance().getString(2410))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(RestApi2.class);
    }
}
