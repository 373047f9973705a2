/*
 * Stores a username and password in the app preferences and decides which pair to use. A complete
 * pair from configuration is preferred over the stored one. Preference errors are logged in debug
 * builds and otherwise ignored.
 */
package valnorel

import com.valnorel.android.phone.ValnorelApp

class CertInfo {

	/**
	 * If the username write throws, the password write is skipped.
	 */
	fun saveCredentials(username: String, password: String) {
		try {
			PreferenceValue<String>(ValnorelApp.getInstance().getPrefs(), USERNAME_KEY).setValue(username)
			PreferenceValue<String>(ValnorelApp.getInstance().getPrefs(), PASSWORD_KEY).setValue(password)
		} catch (e: PreferenceException) {
			if(isDebugEnabled()) {
				Logger.log("CertInfo", "Error while writing info")
			}
		}
	}

	/**
	 * Stored values are returned as read, even if one of them is empty. After a read error the
	 * empty pair from configuration is returned.
	 */
	fun getCredentials(): Pair<String, String> {
		val config = ConfigFactory.getConfig()
		val configCreds = readConfigCredentials(config)
		// Credentials from the configuration take precedence over the stored ones.
		if (configCreds.first.isNotEmpty() && configCreds.second.isNotEmpty()) return configCreds
		try {
			val username = PreferenceValue<String>(ValnorelApp.getInstance().getPrefs(), USERNAME_KEY).getValue("")
			val password = PreferenceValue<String>(ValnorelApp.getInstance().getPrefs(), PASSWORD_KEY).getValue("")
			return Pair(username, password)
		} catch (e: PreferenceException) {
			if(isDebugEnabled()) {
				Logger.log("CertInfo", "Error while reading info")
			}
		}
		return configCreds
	}

	/**
	 * Returns both values or neither: if either is null or empty, the result is two empty strings.
	 */
	private fun readConfigCredentials(config: AppConfig): Pair<String, String> {
		val username = config.getString(803)
		val password = config.getString(804)
		if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
			return Pair(username, password)
		}
		return Pair("", "")
	}

	companion object {
		private const val USERNAME_KEY = "un_info"
		private const val PASSWORD_KEY = "ps_info"
	}
}
