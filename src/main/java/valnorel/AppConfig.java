package valnorel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's configuration: values keyed by integer id, as loaded from the config file shipped
 * with the app. An id that is not there reads as empty, false or 0 (null for getInteger).
 * Lists are comma separated.
 */
public class AppConfig {

    private final Map<Integer, String> values = new HashMap<>();
    private volatile boolean loaded;

    synchronized void putAll(Map<Integer, String> newValues) {
        values.putAll(newValues);
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The app starts its components only with a loaded configuration.
     */
    public boolean shouldInitApp() {
        return loaded;
    }

    public synchronized String getString(int id) {
        String value = values.get(id);
        return value == null ? "" : value;
    }

    public boolean getBoolean(int id) {
        return Boolean.parseBoolean(getString(id).trim());
    }

    public Integer getInteger(int id) {
        String value = getString(id).trim();
        return value.isEmpty() ? null : Integer.valueOf(value);
    }

    public int getInt(int id) {
        Integer value = getInteger(id);
        return value == null ? 0 : value;
    }

    public int getValue(int id) {
        return getInt(id);
    }

    public List<String> getStringList(int id) {
        String value = getString(id);
        if (TextUtils.isEmpty(value.trim())) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (String item : Arrays.asList(value.split(","))) {
            result.add(item.trim());
        }
        return result;
    }

    public Set<String> getStringSet(int id) {
        return new LinkedHashSet<>(getStringList(id));
    }
}
