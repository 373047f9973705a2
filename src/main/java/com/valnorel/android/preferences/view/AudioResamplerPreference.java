/*
 * Maps the resampler checkbox onto the VoIP engine's resampler mode. Each time the view is bound,
 * init reads the engine's native sample rate and registers the change listener. On other rates it
 * removes this preference from the category keyed by pref_key_audio_latency. Toggling the box
 * turns the new value into a boolean and sets mode 4 when checked or 3 when not.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;
import com.zoiperpremium.android.app.R;

import valnorel.AccountException;
import valnorel.PhoneUtils;
import valnorel.VoipContext;

public class AudioResamplerPreference extends CheckBoxPreferenceWrapper
        implements Preference.OnPreferenceChangeListener {

  public AudioResamplerPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public AudioResamplerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AudioResamplerPreference(Context context) {
    super(context);
  }

  @Override
  public boolean onPreferenceChange(Preference pref, final Object value) {
    // Boolean.valueOf yields true only for the text "true", ignoring case, so any other value
    // selects mode 3.
    setResampler(Boolean.valueOf(value.toString()));
    return true;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // This runs on bind rather than in the constructors because the preference manager is only
    // available once the preference is attached to a hierarchy, and the removal lookup needs it.
    init();
  }

  private void init() {
    final VoipContext vc = VoipContext.getInstance();
    final Context context = getContext();
    final int nativeSampleRate = vc.getNativeSampleRate();

    setOnPreferenceChangeListener(this);

    // The option is only offered for native sample rates of 44.1 and 48 kHz
    if (44100 != nativeSampleRate && 48000 != nativeSampleRate) {
      PreferenceManager pm = getPreferenceManager();
      ((PreferenceCategory) pm
              .findPreference(context.getString(R.string.pref_key_audio_latency))).removePreference(this);
    }
  }

  private void setResampler(boolean checked) {
    final VoipContext vc = VoipContext.getInstance();
    final int resampler;

    if (checked) {
      resampler = 4;
    } else {
      resampler = 3;
    }

    try {
      // A failure is passed to PhoneUtils.handleException, and onPreferenceChange still accepts
      // the checkbox change.
      vc.setResamplerMode(resampler);
    } catch (AccountException e) {
      PhoneUtils.handleException("AudioResamplerPreference", e);
    }
  }
}
