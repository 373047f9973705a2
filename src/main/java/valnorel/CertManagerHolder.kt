/*
 * Holds one process-wide checker that authenticates against CertServer, tracks whether the last
 * result succeeded, and saves the status and reason through a StatusStore. Construction starts an
 * IO coroutine that restores the success flag from the stored status. A check is started with
 * notifyStateChanged. Results come back through notifyRemoteStateChanged, which updates the flag
 * and the store and forwards a mapped CertResult to the last callback given.
 */
package valnorel

import com.valnorel.android.phone.PollEventsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CertManagerHolder {

	private val certChecker : CallStateCallback = CertManagerImpl(CertServer(), CertInfo(), StatusStoreImpl())

	@JvmStatic
	fun getCertChecker(): CallStateCallback {
		return certChecker
	}

	class CertManagerImpl(private val certServer: CertServer, private val certInfo: CertInfo, private val statusStore: StatusStore) : CallStateCallback {
		/**
		 * Starts false and is set from the stored status only when the startup coroutine runs, so
		 * isActive can read false just after construction.
		 */
		private var success : Boolean = false
		/**
		 * Not cleared after use, so later remote results also reach this callback until a new one
		 * replaces it.
		 */
		private var pendingCallback: CertCallback? = null

		init {
			startStatusCheck()
		}

		override fun onCallStart() {
			val creds = certInfo.getCredentials()
			// Skips authentication when either value is empty.
			if(creds.first.isEmpty() || creds.second.isEmpty()) return
			certServer.authenticate(creds.first, creds.second)
		}

		override fun onCallStop() {
			// Resets to the unpaid state: status FAILED with the make-an-order reason (which
			// classifyFailure maps to FAILED_MAKE_PURCHASE), cleared credentials and a cleared
			// server cache.
			success = false
			statusStore.setStatus(CertStatus.FAILED)
			statusStore.setReason("Please make an order!")
			certInfo.saveCredentials("", "")
			certServer.clearCache()
		}

		override fun isActive(): Boolean = isSuccess()

		override fun notifyStateChanged(username: String, password: String, callback: CertCallback) {
			// Returns FAILED_OTHER at once, without keeping the callback, when the poll service is
			// not running.
			if (!PollEventsService.isRunning()) {
				callback.onResult(CertResult.FAILED_OTHER)
				return
			}
			pendingCallback = callback

			certServer.authenticate(username, password)
			// Credentials are saved before any result is known; a later incorrect-credentials
			// reason erases them again.
			certInfo.saveCredentials(username, password)
		}

		override fun notifyRemoteStateChanged(status: CertStatus, reason: String, response: String) {
			success = isSuccessStatus(status)
			statusStore.setStatus(status)
			statusStore.setReason(reason)
			pendingCallback?.onResult(mapResult(status, reason))

			if (isBadCredentials(reason)) {
				certInfo.saveCredentials("", "")
			}
		}

		/**
		 * For example, FAILED_HTTP maps to FAILED_NETWORK, and FAILED with reason "No more prepaid
		 * certificates" maps to FAILED_NO_PREPAID.
		 */
		private fun mapResult(status: CertStatus, reason: String): CertResult = when(status) {
			CertStatus.SUCCESS, CertStatus.SUCCESS_UNPARSABLE -> CertResult.OK
			CertStatus.FAILED -> classifyFailure(reason)
			CertStatus.FAILED_DEADLINE, CertStatus.FAILED_HTTP, CertStatus.FAILED_CURL -> CertResult.FAILED_NETWORK
			else -> CertResult.FAILED_OTHER
		}

		/**
		 * Checks substrings in the order listed, so the first matching phrase decides; any reason
		 * that matches nothing gives FAILED_OTHER.
		 */
		private fun classifyFailure(reason: String): CertResult = when {
			reason.contains("No more prepaid certificates") -> CertResult.FAILED_NO_PREPAID
			reason.contains("Please make an order!") -> CertResult.FAILED_MAKE_PURCHASE
			reason.contains("Incorrect username or password") ||
			reason.contains("The parameter 'password' is missing") ||
			reason.contains("The parameter 'username' is missing!") -> CertResult.FAILED_CREDENTIALS
			reason.contains("Your test license has expired!") -> CertResult.FAILED_OTHER
			else -> CertResult.FAILED_OTHER
		}

		fun isSuccess(): Boolean {
			return success
		}

		private fun isBadCredentials(reason: String): Boolean =
				reason.contains("Incorrect username or password")

		private fun startStatusCheck() {
			// Restores the last stored result off the calling thread.
			CoroutineScope(Dispatchers.IO).launch {
				success = isSuccessStatus(statusStore.getStatus())
			}
		}

		private fun isSuccessStatus(status: CertStatus): Boolean =
				when (status) {
					CertStatus.SUCCESS, CertStatus.SUCCESS_UNPARSABLE -> true
					else -> false
				}

	}
}
