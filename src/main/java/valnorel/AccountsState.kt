/*
 * Models the accounts screen as either not yet loaded or loaded with contact filters and selector
 * type names.
 */
package valnorel

import com.valnorel.android.contacts.account.ContactListFilter

sealed class AccountsState {
	object InitialState : AccountsState()

	data class AccountsLoaded(
		val contactListFilter: List<ContactListFilter>,
		val accountTypesForSelector: List<String>
	) : AccountsState()
}
