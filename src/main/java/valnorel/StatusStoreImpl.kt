/*
 * Keeps the status and reason as strings in the app preferences under fixed keys. The status enum
 * is stored by its string form and parsed back on read. An empty or unparsable value falls back to
 * FAILED, so getStatus always returns a status.
 */
package valnorel

import com.valnorel.android.phone.ValnorelApp

class StatusStoreImpl : StatusStore {

	/**
	 * Returns an empty string when the key is absent or the read fails.
	 */
	private fun getStringValue(key: String): String {
		var value = ""
		try {
			value = PreferenceValue<String>(
				ValnorelApp.getInstance().getPrefs(),
				key
			).getValue("")
		} catch (e: PreferenceException) {
			if (isDebugEnabled()) {
				Logger.log(SERVICE_NAME, "Error while reading string.")
			}
		}
		return value
	}

	private fun writeString(key: String, value: String) {
		try {
			PreferenceValue<String>(
				ValnorelApp.getInstance().getPrefs(),
				key
			).setValue(value)
		} catch (e: PreferenceException) {
			if (isDebugEnabled()) {
				Logger.log(SERVICE_NAME, "Error while writing string.")
			}
		}
	}

	override fun setStatus(status: CertStatus) {
		// valueOf in getStatus reads this back only while the enum's toString returns its constant
		// name.
		writeString(RESPONSE_STATUS_STRING_KEY, status.toString())
	}

	override fun setReason(reason: String) {
		writeString(RESPONSE_REASON_STRING_KEY, reason)
	}

	override fun getStatus(): CertStatus {
		val statusAsString = getStringValue(RESPONSE_STATUS_STRING_KEY)
		// An empty value, meaning never set or unreadable, is treated as FAILED.
		if (statusAsString.isEmpty()) return CertStatus.FAILED

		return try {
			CertStatus.valueOf(statusAsString)
		} catch (e: Exception) {
			Logger.log(SERVICE_NAME, "Error while converting to value.")
			CertStatus.FAILED
		}
	}

	companion object {
		private const val SERVICE_NAME: String = "StatusStoreImp"

		const val RESPONSE_STATUS_STRING_KEY: String = "resp_status"
		const val RESPONSE_REASON_STRING_KEY: String = "resp_reason"
	}
}
