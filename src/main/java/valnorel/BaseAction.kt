/*
 * Shared helpers for push actions. They build a PushConfigRecord whose push-notification and
 * RTP-media-proxy features point at one host and transport, and store both features of such a
 * record in AppDatabase. They also resolve an account id from a SIP username and host, and queue
 * an extra header in PushHeadersContainer. findAccountId returns -1 when nothing matches, and
 * processHeader reads -1 as every enabled account.
 */
package valnorel

import com.valnorel.android.phone.ValnorelApp

internal abstract class BaseAction : Action {

    /**
     * Both features get a one-element proxy list to the same host and transport, differing only in
     * label, and share one ProxyOptions instance with enabled set to true.
     */
    protected fun createProxyConfig(accountId: Int, newProxyHost: String, newTransport: String): PushConfigRecord {
        val pushConfig = PushConfigRecord()
        pushConfig.accountId = accountId

        val pushProxy = ProxyServer(newProxyHost, newTransport, "Push Proxy Server")
        val mediaProxy = ProxyServer(newProxyHost, newTransport, "Media Proxy Server")

        val proxyOptions = ProxyOptions()
        proxyOptions.enabled = true

        pushConfig.setFeature(
                AccountConfig.FeatureType.PUSH_NOTIFICATIONS,
                FeatureConfig(mutableListOf(pushProxy), proxyOptions))
        pushConfig.setFeature(
                AccountConfig.FeatureType.RTP_MEDIA_PROXY,
                FeatureConfig(mutableListOf(mediaProxy), proxyOptions))

        return pushConfig
    }

    /**
     * Builds the same record shape as createProxyConfig, using the push host as the server
     * address.
     */
    protected fun createPushConfig(accountId: Int, newPushHost: String, newTransport: String): PushConfigRecord {
        val pushConfig = PushConfigRecord()
        pushConfig.accountId = accountId

        val pushProxy = ProxyServer(newPushHost, newTransport, "Push Proxy Server")
        val mediaProxy = ProxyServer(newPushHost, newTransport, "Media Proxy Server")

        val proxyOptions = ProxyOptions()
        proxyOptions.enabled = true

        pushConfig.setFeature(
                AccountConfig.FeatureType.PUSH_NOTIFICATIONS,
                FeatureConfig(mutableListOf(pushProxy), proxyOptions))
        pushConfig.setFeature(
                AccountConfig.FeatureType.RTP_MEDIA_PROXY,
                FeatureConfig(mutableListOf(mediaProxy), proxyOptions))

        return pushConfig
    }

    /**
     * Stores the one record under both feature types, matching the two features the create methods
     * set on it.
     */
    protected fun applyPushConfig(
        db: AppDatabase, pushConfig: PushConfigRecord) {

        db.saveFeature(AccountConfig.FeatureType.PUSH_NOTIFICATIONS, pushConfig)
        db.saveFeature(AccountConfig.FeatureType.RTP_MEDIA_PROXY, pushConfig)
    }

    protected fun findAccountId(sipUsername: String, sipHost: String): Int {
        val accountManager = AccountManager.getInstance()
        val accounts = accountManager.list
        var acquire: StoredAccount? = null

        // The first enabled account whose username and host match wins; without one, the first
        // enabled account whose username matches.
        for (account in accounts) {
            // Example: enabled accounts A(user u, host h1) then B(u, h2); for host h2, A is taken
            // first, then B replaces it and breaks; for host h3, A stays because B's host does not
            // match.
            if (account.isEnabled && account.username == sipUsername && (acquire == null || account.host == sipHost)) {
                acquire = account
                if (account.host == sipHost) break
            }
        }

        val accountId: Int
        if (acquire != null) {
            if (DebugFlags.isDebug()) Logger.log("BaseAction", "acquire != null ${acquire.host}")
            accountId = acquire.accountId
        } else {
            Logger.log("BaseAction", "acquire == null")
            // -1 is the same all-accounts value that processHeader and AccountAction use.
            accountId = -1
        }

        return accountId
    }

    /**
     * accountId comes first but has a default, so callers can omit it only by naming the later
     * arguments; a blank or whitespace-only header is dropped.
     */
    protected fun processHeader(accountId: Int = -1, headerString: String, sipReqFlags: Int) {
        if (DebugFlags.isDebug()) Logger.log("BaseAction", "processHeader accountId=$accountId headerString=$headerString sipReqFlags=$sipReqFlags")

        if (headerString.isBlank()) {
            return
        }

        // Disabled accounts are skipped; with no enabled account, nothing is added.
        if (accountId == -1) {
            val accountManager = ValnorelApp.getInstance().accountManager
            val accounts = accountManager.list
            for (account in accounts) {
                if (account.isEnabled) {
                    PushHeadersContainer.addHeader(account.accountId, headerString, sipReqFlags)
                }
            }
        } else {
            PushHeadersContainer.addHeader(accountId, headerString, sipReqFlags)
        }
    }
}
