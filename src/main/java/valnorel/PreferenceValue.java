/*
 * Wraps one key of a SharedPreferences object. Reads take the value from getAll, so whatever type
 * is stored comes back, and writes pick the typed put method from the value's runtime class. Both
 * throw PreferenceException when no preferences object was given.
 */
package valnorel;

import android.content.SharedPreferences;

/**
 * One value in a SharedPreferences file, read and written under its key. The type follows the
 * value: Boolean, Integer, Long, Float or String.
 */
public class PreferenceValue<T> {

    private final SharedPreferences prefs;
    private final String key;

    public PreferenceValue(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    /**
     * Returns defValue when nothing is stored under the key.
     */
    @SuppressWarnings("unchecked")
    public T getValue(T defValue) throws PreferenceException {
        if (prefs == null) {
            throw new PreferenceException("No preferences to read " + key + " from");
        }
        // Reading through getAll avoids the typed getters, which throw ClassCastException on a
        // mismatched type; the type is checked below instead.
        Object value = prefs.getAll().get(key);
        if (value == null) {
            return defValue;
        }
        // The check uses defValue's class, so a null default skips it and the cast stays
        // unchecked; for example, an Integer default against a stored String throws here.
        if (defValue != null && !defValue.getClass().isInstance(value)) {
            throw new PreferenceException(key + " holds a " + value.getClass().getSimpleName());
        }
        return (T) value;
    }

    public void setValue(T value) throws PreferenceException {
        if (prefs == null) {
            throw new PreferenceException("No preferences to write " + key + " to");
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else {
            // Any other type lands here, null included, since null matches no instanceof test.
            throw new PreferenceException("Cannot store " + value + " under " + key);
        }
        // apply writes to disk in the background, so a failed disk write is not reported to the
        // caller.
        editor.apply();
    }
}
