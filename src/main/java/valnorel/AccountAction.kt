/*
 * Takes accounts offline after a push event. If the polling service is disabled, it only ensures
 * polling and finishes. Otherwise, when the push registry is started, it stops messaging and
 * ensures polling, stopping every account if polling runs; then it unregisters one account or all
 * of them. Each unregistration resets the account's sessions first, and an AccountException is
 * only logged in debug builds, so the loop goes on. completedListener.onCompleted() runs on each
 * normal exit.
 */
package valnorel

import com.valnorel.android.phone.PollEventsService
import com.valnorel.android.phone.ValnorelApp

internal class AccountAction(private val completedListener: CompletedListener,
                             private val accountId: Int = -1, // -1 - all accounts
                             private val removeAccount: Boolean = false
) : Action {

    override fun execute() {
        val accounts = ValnorelApp.getInstance().accountManager
        val sessions = ValnorelApp.getInstance().sessionRegistry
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
            unregisterAll(accounts, sessions)
        } else {
            // first throws NoSuchElementException when no account has this id, and onCompleted is
            // then not reached.
            val account = accounts.list.first { account -> account.accountId == accountId }
            unregisterAccount(accounts, sessions, account)
        }

        completedListener.onCompleted()
    }

    private fun unregisterAll(accountManager: AccountManager, sessions: SessionRegistry) {
        val accounts: Collection<StoredAccount> = accountManager.accounts
        for (account in accounts) {
            unregisterAccount(accountManager, sessions, account)
        }
    }

    private fun unregisterAccount(accountManager: AccountManager, sessions: SessionRegistry, account: StoredAccount) {
        // Sessions are reset before unregister, so they are cleared even when unregister throws.
        sessions.resetAccount(account.accountId)
        try {
            accountManager.unregister(account, removeAccount)
        } catch (e: AccountException) {
            if (DebugFlags.isDebug()) Logger.log("DefaultAction", e.message)
        }
    }
}
