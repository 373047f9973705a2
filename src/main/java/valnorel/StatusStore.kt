/*
 * Saves the latest certificate status and reason, and reads the status back.
 */
package valnorel

interface StatusStore {
	fun setStatus(status: CertStatus)
	fun setReason(reason: String)
	fun getStatus(): CertStatus
}
