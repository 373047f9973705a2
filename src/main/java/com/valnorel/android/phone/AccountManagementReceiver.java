/*
 * Looks up the stored account whose id comes in the intent and acts only when both it and an
 * action exist. A register request refreshes the SIP settings of the account's live session, or,
 * when no session exists, has the engine reload its accounts. An unregister request hands the
 * stored account to the manager with the remove_account flag.
 */
package com.valnorel.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnorel.Account;
import valnorel.StoredAccount;
import valnorel.AccountException;
import valnorel.AccountManager;
import valnorel.EngineAccountManager;
import valnorel.AccountSession;
import valnorel.Logger;

/**
 * Registers or unregisters (and with remove_account deletes) the account named by account_id, as
 * the account widget asks.
 */
public class AccountManagementReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id is -1 when the extra is missing.
        int accountId = intent.getIntExtra("account_id", -1);
        StoredAccount config = AccountManager.getInstance().getAccountById(accountId);
        if (config == null || intent.getAction() == null) {
            return;
        }
        try {
            if (intent.getAction().equals("com.valnorel.android.phone.REGISTER_ACCOUNT")) {
                Account account = AccountSession.getInstance().getAccount(accountId);
                if (account != null) {
                    account.refreshSipSettings();
                } else {
                    // With no live session for this id, the engine reloads all of its accounts
                    // instead.
                    EngineAccountManager.getInstance().refreshAccounts();
                }
            } else if (intent.getAction().equals("com.valnorel.android.phone.UNREGISTER_ACCOUNT")) {
                AccountManager.getInstance().unregister(config, intent.getBooleanExtra("remove_account", false));
            }
        } catch (AccountException e) {
            // Account failures are only logged, and the broadcast is not retried.
            Logger.error("AccountManagementReceiver", e.getMessage());
        }
    }
}
