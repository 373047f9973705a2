package com.valnorel.android.preferences.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.zoiperpremium.android.app.R;

import valnorel.IconTintUtils;
import valnorel.ListViewStyler;
import valnorel.PreferenceHolderHelper;

/**
 * Base for seek-bar dialog preferences: gives rows the shared style and pressed-state background
 * and reads int values for the subclasses' summaries.
 */
public abstract class CustomSeekBarPreferenceDialog extends  DialogPreference {

    public CustomSeekBarPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomSeekBarPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSeekBarPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBarPreferenceDialog(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        PreferenceHolderHelper.prepare(holder);
        View view = holder.itemView;

        Context context = getContext();
        Resources resources = context.getResources();
        ListViewStyler.apply(view, resources);
        view.setBackgroundResource(R.drawable.background_preference_with_pressed_state);

        // The background is read back so the tint applies to the drawable instance now on this
        // view.
        Drawable drawable = view.getBackground();
        IconTintUtils.apply(drawable, R.drawable.background_preference_with_pressed_state);
    }

    /**
     * Attempts to retrieve a preference value. If the key does not exist
     * in the default shared preferences, the default value is
     * returned.
     *
     * @param key          The name of the preference to retrieve.
     * @param defaultValue The default value to return if there is no value.
     * @return the preference value if it exists, or defaultValue.
     */
    protected int getIntPreference(String key, int defaultValue) {
        // Reads the app's default shared preferences, whatever file this preference's manager may
        // use; a non-int stored under the key makes getInt throw ClassCastException.
        Context context = getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, defaultValue);
    }
}
