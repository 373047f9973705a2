/*
 * Builds the advanced settings screen from R.xml.advanced_preferences and connects its options to
 * app behaviour. onCreate looks up the preferences, attaches their change listeners and stores the
 * four network keys. onPreferenceChange later compares against those keys, so onCreate must run
 * before any change arrives. onResume decides whether the analytics checkbox stays and registers
 * the fragment for shared-preference changes, and onPause removes that registration. Network
 * toggles go through storePreferenceValue, which applies Wi-Fi at once and applies mobile networks
 * only when the phone permission is granted.
 */
package valnorel

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.valnorel.android.phone.ValnorelApp
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper
import com.zoiperpremium.android.app.R

class AdvancedPreferencesFragment : BasePreferenceFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener,
    Preference.OnPreferenceChangeListener {
    /**
     * Keys of the four network checkboxes, read from resources in onCreate; onPreferenceChange and
     * storePreferenceValue compare against them, so reading them before onCreate would throw.
     */
    private lateinit var useWiFiPrefKey: String
    private lateinit var use2GPrefKey: String
    private lateinit var use3GPrefKey: String
    private lateinit var use4GPrefKey: String
    /**
     * Kept so onResume can set its default or drop it from the screen; stays null when the screen
     * has no such preference.
     */
    private var useGoogleAnalyticsPref: CheckBoxPreference? = null
    private var viewCache: HashMap<*, *>? = null

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Toggling native call log integration copies the phone's calls into the call log. The key
        // match ignores case.
        if (key.equals(getString(R.string.pref_key_integrate_with_native_call_log), ignoreCase = true)) {
            CallLogSync.sync(activity!!.applicationContext)
        }
        // Called for every key, so the base class handling still runs after the call log sync
        // above.
        super.onSharedPreferenceChanged(sharedPreferences, key)
    }

    override val preferenceXml: Int
        get() = R.xml.advanced_preferences

    override val titleResId: Int
        get() = R.string.pref_title_advanced

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        useGoogleAnalyticsPref = findPreference<CheckBoxPreference?>(getString(R.string.pref_key_use_google_analytics))
        // Returning true lets the checkbox keep the new value after the analytics state has been
        // switched to match it.
        useGoogleAnalyticsPref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                Analytics.setEnabled(this@AdvancedPreferencesFragment.activity, (newValue as Boolean?)!!)
                return true
            }
        }
        val securityTlsOptions = findPreference<Preference?>(getString(R.string.pref_key_security_tls_options))
        // The TLS options entry is disabled, not removed, when CallFeatures reports no TLS
        // support.
        securityTlsOptions?.isEnabled = CallFeatures.isTlsSupported()
        updateStartWithAndroidSummary()
        // From Android O (API 26) on, the service notification option is taken off the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            preferenceScreen.removePreference(
                findPreference<Preference?>(getString(R.string.pref_key_show_service_notification)))
        }
        useWiFiPrefKey = getString(R.string.pref_key_run_on_wifi)
        use2GPrefKey = getString(R.string.pref_key_run_on_two_g)
        use3GPrefKey = getString(R.string.pref_key_run_on_three_g)
        use4GPrefKey = getString(R.string.pref_key_run_on_four_g)
        // Each network checkbox sends its changes to onPreferenceChange below; the safe calls skip
        // any checkbox the screen lacks.
        val runOnWiFiPref = findPreference<CheckBoxPreferenceWrapper?>(useWiFiPrefKey)
        runOnWiFiPref?.onPreferenceChangeListener = this
        val runOn2GPref = findPreference<CheckBoxPreferenceWrapper?>(use2GPrefKey)
        runOn2GPref?.onPreferenceChangeListener = this
        val runOn3GPref = findPreference<CheckBoxPreferenceWrapper?>(use3GPrefKey)
        runOn3GPref?.onPreferenceChangeListener = this
        val runOn4GPref = findPreference<CheckBoxPreferenceWrapper?>(use4GPrefKey)
        runOn4GPref?.onPreferenceChangeListener = this
    }

    override fun onResume() {
        super.onResume()
        useGoogleAnalyticsPref?.let { preference ->
            if (ConfigFactory.getInstance().getBoolean(1312)) {
                preference.setDefaultValue(true)
            } else {
                preference.setDefaultValue(false)
                val advancedPreferenceScreen: PreferenceScreen? =
                    findPreference<PreferenceScreen>(getString(R.string.pref_key_advanced))
                advancedPreferenceScreen?.removePreference(preference)
            }
        }
        // Paired with the unregister call in onPause, so this listener is attached only while the
        // fragment is resumed.
        preferenceManager.getSharedPreferences()!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceManager.getSharedPreferences()!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Returning false rejects the change and the checkbox keeps its old state; any key other than
     * the four network keys is always rejected. For example, unchecking 3G without the phone
     * permission returns false, and the box stays checked.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val key = preference.key
        if (key == useWiFiPrefKey) {
            return storePreferenceValue(key, newValue as Boolean)
        }
        if (key == use2GPrefKey) {
            return storePreferenceValue(key, newValue as Boolean)
        }
        if (key == use3GPrefKey) {
            return storePreferenceValue(key, newValue as Boolean)
        }
        return if (key == use4GPrefKey) {
            storePreferenceValue(key, newValue as Boolean)
        } else false
    }

    private fun updateStartWithAndroidSummary() {
        val startWithAndroid: Preference? = findPreference<Preference?>(getString(R.string.pref_key_start_with_android))
        startWithAndroid?.setSummary(
            getString(R.string.start_with_android_pref_summary, getString(R.string.app_name)))
    }

    /**
     * Returns whether the checkbox may take the new value. Wi-Fi is stored at once and yields
     * true. A mobile key is stored only if the phone permission is granted. Otherwise the code
     * either shows a rationale or requests the permissions with request code 3, and it returns
     * false.
     */
    private fun storePreferenceValue(key: String, value: Boolean): Boolean {
        var result = true
        val valnorelApp = ValnorelApp.getInstance()
        if (key == useWiFiPrefKey) {
            valnorelApp.networkConnection.setNetworkEnabled(key, value)
            return result
        }
        // Mobile network options are only stored once the permission check passes.
        val permissionCheck = PermissionPolicyProvider.getPhonePolicy()
        if (permissionCheck.isGranted(activity)) {
            valnorelApp.networkConnection.setNetworkEnabled(key, value)
        } else {
            if (permissionCheck.shouldShowRationale(activity)) {
                permissionCheck.showRationale(activity)
            } else {
                requestPermissions(permissionCheck.getPermissions(), 3)
                permissionCheck.onPermissionsRequested()
            }
            result = false
        }
        return result
    }

    // No extra handling is needed for changes on this screen.
    override fun onPreferenceValueChanged(sharedPreferences: SharedPreferences, key: String) {
    }

    /**
     * Empties viewCache when the view is destroyed; nothing happens while it is null.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }
}
