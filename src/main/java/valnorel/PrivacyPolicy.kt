package valnorel

import android.content.Context
import androidx.preference.PreferenceManager
import com.zoiperpremium.android.app.R

/**
 * The stored privacy policy URL, else the app's own.
 */
fun getPrivacyPolicyUrl(context: Context): String {
    val key = context.getString( R.string.pref_key_app_privacy_policy_url)
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, context.getString(R.string.privacy_policy_url)) ?: ""
}
