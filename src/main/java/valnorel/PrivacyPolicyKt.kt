package valnorel

import android.content.Context
import androidx.preference.PreferenceManager
import com.zoiperpremium.android.app.R

/**
 * Returns an empty string when no privacy policy URL is stored.
 */
fun getPrivacyPolicyUrl(context: Context): String {
    val key = context.getString( R.string.pref_key_app_privacy_policy_url)
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "") ?: ""
}
