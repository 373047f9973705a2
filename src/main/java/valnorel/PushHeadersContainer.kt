/*
 * Keeps one pending custom push header per user id and tracks headers that must later be removed
 * from the account. addHeader stores a header and replaces any earlier one for that user.
 * takeHeader moves the header to the removal map and returns a copy. onUserRegistered then asks
 * VoipContext to drop that header field and forgets the entry, so a header is removed only after
 * it was taken and the user registered.
 */
package valnorel

import com.valnorel.android.phone.ValnorelApp

object PushHeadersContainer {

    private const val TAG = "PushHeadersContainer"
    private val pendingHeaders: MutableMap<Int, PushContentHeader> = mutableMapOf()
    private val headersForRemoval: MutableMap<Int, PushContentHeader> = mutableMapOf()

    @JvmStatic
    fun addHeader(userId: Int, headerString: String, sipReqFlags: Int) {
        val pair = buildHeaderPair(headerString)
        val header = PushContentHeader(pair.first, pair.second, sipReqFlags)
        pendingHeaders[userId] = header
    }

    @JvmStatic
    fun takeHeader(userId: Int): PushContentHeader {
        val header = pendingHeaders.remove(userId)
        return if (header != null) {
            headersForRemoval[userId] = header
            header.copy()
        } else {
            // With nothing pending, an empty header with zero flags is returned instead of null.
            PushContentHeader("", "", 0)
        }
    }

    @JvmStatic
    fun containsHeader(userId: Int): Boolean = pendingHeaders.containsKey(userId)

    @JvmStatic
    fun onUserRegistered(userId: Int) {
        synchronized(this) {
            if (DebugFlags.isLoggingEnabled()) Logger.log(TAG, "userRegistered $userId")
            if (headersForRemoval.containsKey(userId)) {
                if (DebugFlags.isLoggingEnabled()) Logger.log(TAG, "userRegistered headersForRemoval.containsKey($userId)")
                val voipContext = VoipContext.getInstance()
                try {
                    voipContext.removeCustomHeader(userId, headersForRemoval[userId]?.headerFieldName)
                    // The entry is forgotten only after removal succeeds; on AccountException it
                    // stays, so a later registration tries again.
                    headersForRemoval.remove(userId)
                } catch (e: AccountException) {
                    Logger.log(TAG, "Error while adding removing header for userId - $userId")
                }
            }
        }
    }

    private fun buildHeaderPair(headerString: String): Pair<String, String> {
        return Pair("X-Zx", headerString)
    }

}
