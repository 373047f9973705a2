/*
 * Receives one account's voicemail report; getAccountId names that account.
 */
package com.valnorel.android.accounts.mwi;

public interface MwiSingleUserInfoListener {
    void onChange(MwiUserInfo info);

    int getAccountId();
}
