package valnorel;

/**
 * Told by a preference wrapper after its value changed.
 */
public interface ChangeListener {

    void onPreferenceChanged();
}
