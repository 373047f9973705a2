package valnorel;

import android.content.SharedPreferences;


import com.zoiperpremium.android.app.R;

/**
 * Video settings: resolution, frame rate, bitrate and the general video codecs.
 */
public class VideoPreferencesFragment extends BasePreferenceFragment {


    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Nothing to do here
    }

    @Override
    public int getPreferenceXml() {
        return R.xml.video_preferences;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_video;
    }
}
