/*
 * Handles a register push event by choosing among three cases based on "proxy" and "to". A blank
 * proxy re-registers as things are. A proxy together with a target points just that account at the
 * proxy. A proxy without a target rewrites every account's push config and saves the proxy host
 * and transport as defaults. Each case ends with an AccountAction that reports completion to the
 * listener; only an unknown account ends early by calling the listener directly.
 */
package valnorel

internal class RegisterAction(private val event: PushEvent,
                              private val listener: CompletedListener) : BaseAction() {

    override fun execute() {
        if (isRegularRegister()) {
            processHeader(headerString = event.extraHeader, sipReqFlags = -1)
            registerWithListener(false)
        } else if (isSingleAccountToNewServer()) {
            val accountId = findAccountId(event.user, event.host)
            if (accountId == -1) {
                if (DebugFlags.isDebugEnabled()) {
                    Logger.debug(TAG, "requested account does not exist")
                }
                listener.onCompleted()
                return
            }
            processHeader(accountId, event.extraHeader, -1)
            val pushConfig = createProxyConfig(accountId, event.proxyHost, event.transport)
            applyPushConfig(AppDatabase.getInstance(), pushConfig)
            registerWithListener(false)
        } else {
            processHeader(headerString = event.extraHeader, sipReqFlags = -1)
            updateAllAccounts()
            registerWithListener(false)
        }
    }

    private fun isRegularRegister(): Boolean {
        return event.proxy.isBlank().also { isRegular ->
            if (DebugFlags.isDebugEnabled()) {
                Logger.debug(TAG, "isRegularRegister proxy.isBlank=$isRegular")
            }
        }
    }

    private fun isSingleAccountToNewServer(): Boolean {
        return (event.to.isNotBlank() && event.proxy.isNotBlank()).also { isSingleAccount ->
            if (DebugFlags.isDebugEnabled()) {
                Logger.debug(TAG, "isRegisterSingleAccountToNewServer $isSingleAccount")
            }
        }
    }

    private fun registerWithListener(verifyWithFix: Boolean) {
        AccountAction(listener).execute()
    }

    /**
     * Every stored account gets a config built from the event's proxy host and transport before
     * the defaults are saved.
     */
    private fun updateAllAccounts() {
        val db = AppDatabase.getInstance()
        db.accountList.forEach { account ->
            applyPushConfig(db, createPushConfig(account.accountId, event.proxyHost, event.transport))
        }
        PushUtils.setDefaultPushProxyHost(event.proxyHost)
        PushUtils.setDefaultPushTransport(event.transport)
    }

    companion object {
        private const val TAG: String = "RegisterAction"
    }
}
