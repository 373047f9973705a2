/*
 * Subclasses supply the screen's XML and title, and the base wires them in at fixed lifecycle
 * points. onAttach joins the host's back listeners when the host is a
 * ValnorelPreferenceActivityContainer, onCreate turns on the options menu and sets both titles,
 * and the change listener is registered only between onResume and onPause. Dialog requests pick
 * one of the app's dialog classes by preference type and key, fall back to the library's own
 * dialog otherwise, and show at most one dialog under the shared tag.
 */
package valnorel

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer
import com.valnorel.android.preferences.api.DigitsEditTextPreference
import com.valnorel.android.preferences.api.EditTextPreferenceWrapper
import com.valnorel.android.preferences.api.ListPreferenceWrapper
import com.valnorel.android.preferences.api.PasswordPreference
import com.valnorel.android.preferences.api.PhoneEditTextPreference
import com.zoiperpremium.android.app.R

/**
 * Base of the settings screens: shows the screen's XML under its title, hands each stored change
 * to [onPreferenceValueChanged] while resumed, takes Back and Up from the container (by default
 * leaving the screen through [onSaveRequested]) and opens the app's own preference dialogs.
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener,
    ValnorelPreferenceActivityContainer.BackPressListener {

    abstract val preferenceXml: Int

    abstract val titleResId: Int

    protected abstract fun onPreferenceValueChanged(sharedPreferences: SharedPreferences, key: String)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(preferenceXml, rootKey)
    }

    /**
     * With any other host the fragment joins no back listener list, so the container never calls
     * onBack for it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? ValnorelPreferenceActivityContainer)?.addBackListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        activity?.setTitle(titleResId)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(titleResId)
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so changes stored while the screen is paused lead to no
        // onPreferenceValueChanged call.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        onPreferenceValueChanged(sharedPreferences, key)
    }

    override fun onBack() {
        onSaveRequested()
    }

    /**
     * Open so that subclasses can replace the default, which only finishes the activity.
     */
    open fun onSaveRequested() {
        activity?.finish()
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        val key = preference.key
        // The first matching branch wins; the host and outbound proxy keys get
        // HostPreferenceDialog, and other text fields get the plain edit dialog.
        val dialog = when (preference) {
            is PasswordPreference -> PasswordPreferenceDialog.newInstance(key)
            is PhoneEditTextPreference -> PhoneInputPreferenceDialog.newInstance(key, true)
            is DigitsEditTextPreference -> PhoneInputPreferenceDialog.newInstance(key, false)
            is EditTextPreferenceWrapper ->
                if (key == getString(R.string.pref_key_host) || key == getString(R.string.pref_key_outbound_proxy))
                    HostPreferenceDialog.newInstance(key)
                else EditTextPreferenceDialog.newInstance(key)
            is ListPreferenceWrapper -> CustomListPreferenceDialog.newInstance(key)
            else -> null
        }
        // Preference types without an app dialog use the library's own.
        if (dialog == null) {
            super.onDisplayPreferenceDialog(preference)
            return
        }
        // The tag is the one the androidx preference library gives its own dialogs, so an open
        // dialog of either kind blocks a second one, as on a double tap.
        if (parentFragmentManager.findFragmentByTag(DIALOG_TAG) != null) {
            return
        }
        // The dialog reaches its preference through this target fragment.
        dialog.setTargetFragment(this, 0)
        dialog.show(parentFragmentManager, DIALOG_TAG)
    }

    companion object {
        private const val DIALOG_TAG = "androidx.preference.PreferenceFragment.DIALOG"
    }
}
