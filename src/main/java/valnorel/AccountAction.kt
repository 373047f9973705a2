package valnorel

import com.valnorel.android.phone.PollEventsService
import com.valnorel.android.phone.ValnorelApp

/**
 * Unregisters one account, or all accounts when accountId is -1. removeAccount is passed through
 * to unregister.
 */
internal class AccountAction(private val completedListener: CompletedListener,
                             private val accountId: Int = -1, // -1 - all accounts
                             private val removeAccount: Boolean = false
) : Action {

    override fun execute() {
        val accounts = ValnorelApp.getInstance().accountManager
        val callManager = ValnorelApp.getInstance().callManager
        val accountManager2 = callManager as SessionRegistry
        // With polling disabled, only the poll service is ensured and nothing is unregistered.
        if (!PollEventsService.isEnabled()) {
            PhoneUtils.ensurePollService()
            completedListener.onCompleted()
            return
        }

        val registry = PushServiceRegistry.getInstance()
        if (registry.isStarted()) {
            PhoneUtils.stopMessaging()
            PhoneUtils.ensurePollService()
            if (PollEventsService.isRunning()) {
                accounts.stopAll()
            }
        }

        if (accountId == -1) {
            unregisterAll(accounts, accountManager2)
        } else {
            // first() throws NoSuchElementException if no account has this id.
            val account = accounts.list.first { account -> account.accountId == accountId }
            unregisterAccount(accounts, accountManager2, account)
        }

        completedListener.onCompleted()
    }

    private fun unregisterAll(accountManager: AccountManager, accountManager2: SessionRegistry) {
        val accounts: Collection<StoredAccount> = accountManager.accounts
        for (account in accounts) {
            unregisterAccount(accountManager, accountManager2, account)
        }
    }

    private fun unregisterAccount(accountManager: AccountManager, accountManager2: SessionRegistry, account: StoredAccount) {
        accountManager2.resetAccount(account.accountId)
        // A failure is logged, and unregisterAll goes on with the remaining accounts.
        try {
            accountManager.unregister(account, removeAccount)
        } catch (e: AccountException) {
            if (DebugFlags.isDebug()) Logger.log("DefaultAction", e.message)
        }
    }
}
