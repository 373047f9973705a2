/*
 * Receives local and remote call state changes and call start and stop notifications.
 */
package valnorel

interface CallStateCallback {
    fun notifyStateChanged(state: String, callId: String, callback: CertCallback)

    fun notifyRemoteStateChanged(status: CertStatus, remoteId: String, from: String)

    fun onCallStart()
    fun onCallStop()

    fun isActive(): Boolean
}
