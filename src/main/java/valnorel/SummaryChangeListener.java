package valnorel;

import com.valnorel.android.preferences.api.PreferenceSummary;

/**
 * Refreshes the summary of the preference whose value changed.
 */
public class SummaryChangeListener implements ChangeListener {

    private final PreferenceSummary.SummaryUpdater updater;

    public SummaryChangeListener(PreferenceSummary.SummaryUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onPreferenceChanged() {
        updater.updateSummary();
    }
}
