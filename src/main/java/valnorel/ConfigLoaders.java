/*
 * Injectable singleton that hands out a Loader for each ConfigLoaderType. Loader.load reads that
 * type's asset as a Java properties file and merges its entries into the shared ConfigFactory
 * instance, keyed by integer id.
 */
package valnorel;

import android.app.Application;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads config files from the app's assets into ConfigFactory.
 */
@Singleton
public class ConfigLoaders {

    private final Application application;

    @Inject
    public ConfigLoaders(Application application) {
        this.application = application;
    }

    public Loader get(ConfigLoaderType type) {
        return new Loader(type);
    }

    public class Loader {

        private final ConfigLoaderType type;

        Loader(ConfigLoaderType type) {
            this.type = type;
        }

        /**
         * Reads "id=value" lines into the shared configuration; a missing file loads nothing.
         */
        public void load() {
            Properties properties = new Properties();
            try (InputStream in = application.getAssets().open(type.getAssetPath())) {
                // The stream goes through a UTF-8 reader because Properties.load with a raw
                // InputStream assumes ISO-8859-1.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("ConfigLoaders", "cannot read " + type.getAssetPath() + ": " + e);
                return;
            }
            Map<Integer, String> values = new HashMap<>();
            for (String name : properties.stringPropertyNames()) {
                // Each key must be a decimal integer after trimming, so key "12" with value "on"
                // becomes 12 -> "on". A non-numeric key makes Integer.valueOf throw
                // NumberFormatException, which is not caught here, so nothing from the file is
                // put.
                values.put(Integer.valueOf(name.trim()), properties.getProperty(name));
            }
            // All values go in with one putAll call, which runs only after every key has parsed.
            ConfigFactory.getInstance().putAll(values);
        }
    }
}
