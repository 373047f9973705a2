/*
 * Loads contact-list filters and account-type names on one background thread and publishes them as
 * an AccountsState through LiveData. A one-off request and the fixed-rate refresh both run the
 * same load routine. Each run replaces the published state with a fresh AccountsLoaded. Clearing
 * the view model shuts the executor down, which also stops any periodic refresh.
 */
package valnorel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.valnorel.android.contacts.account.ContactListFilter

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AccountsViewModel(application: Application) : AndroidViewModel(application) {

	private val accountsState = MutableLiveData<AccountsState>(AccountsState.InitialState)
	/**
	 * One worker thread, so a requested load and a periodic tick never run at the same time.
	 */
	private val executor: ScheduledExecutorService = ScheduledThreadPoolExecutor(1)
	/**
	 * Once set it stays non-null, so later calls to startPeriodicRefresh do nothing.
	 */
	private var refreshTask: ScheduledFuture<*>? = null

	public override fun onCleared() {
		super.onCleared()
		executor.shutdownNow()
	}

	fun getAccountsState(): LiveData<AccountsState> = accountsState

	fun requestAccountLoad() {
		executor.execute(this::command)
	}

	fun startPeriodicRefresh() {
		if (refreshTask != null) return
		// The first run comes after 2 seconds, then one every 4 seconds until shutdown.
		refreshTask = executor.scheduleAtFixedRate(this::command, 2, 4, TimeUnit.SECONDS)
	}

	private fun command() {
		val filters = buildContactFilters()
		val types = getAccountTypeNames()
		// Uses postValue because this runs on the executor thread, not the main thread.
		accountsState.postValue(AccountsState.AccountsLoaded(filters, types))
	}

	private fun buildContactFilters(): List<ContactListFilter> {
		val filters = mutableListOf<ContactListFilter>()
		val nonGoogleFilters = mutableListOf<ContactListFilter>()
		val accountTypeMngr = AccountTypeManager.getInstance(getApplication())
		val accounts = accountTypeMngr.getAccounts(false)
		for (account in accounts) {
			val accountType = accountTypeMngr.findAccountType(account.type, account.dataSet)
			if (accountType == null) {
				throw NullPointerException()
			}
			// Optional account types are included only when the account reports itself available;
			// other types are always included.
			if (!accountType.isOptional() || account.isAvailable(getApplication())) {
				val icon = accountType.loadIcon(getApplication())
				val filter = ContactListFilter.create(account.type, account.name, account.dataSet, icon)
				nonGoogleFilters.add(filter)
			}
		}

		// With zero accounts the list is just the -2 special filter; with one account it is -2
		// then -3; with three it is -2, the three account filters, then -3.
		filters.add(ContactListFilter.ofSpecial(-2))
		val size = nonGoogleFilters.size
		// Per-account filters are listed only when there is more than one account.
		if (size >= 1) {
			if (size > 1) filters.addAll(nonGoogleFilters)
			filters.add(ContactListFilter.ofSpecial(-3))
		}
		return filters
	}

	/**
	 * Adds one name per returned account type, in the returned order, with no de-duplication.
	 */
	private fun getAccountTypeNames(): List<String> {
		val accountTypeMngr = AccountTypeManager.getInstance(getApplication())
		val types = accountTypeMngr.getAccountTypes(false)
		val names = mutableListOf<String>()
		for (type in types) {
			val accountType = type.accountType
			names.add(accountType)
		}
		return names
	}
}
