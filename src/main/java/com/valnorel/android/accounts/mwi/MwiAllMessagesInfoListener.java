/*
 * Receives a new MwiAllMessagesInfo, the total over all accounts.
 */
package com.valnorel.android.accounts.mwi;

public interface MwiAllMessagesInfoListener {
    void onChange(MwiAllMessagesInfo info);
}
