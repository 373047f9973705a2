/*
 * Says whether a new voicemail report differs from the account's previous one.
 */
package com.valnorel.android.accounts.mwi;

import android.text.TextUtils;

/**
 * Compares an account's previous report (null for the first) with a new one.
 */
public class NewMwiInfoInspector {

    private final MwiUserInfo oldInfo;
    private final MwiUserInfo newInfo;

    public NewMwiInfoInspector(MwiUserInfo oldInfo, MwiUserInfo newInfo) {
        this.oldInfo = oldInfo;
        this.newInfo = newInfo;
    }

    public boolean hasChange() {
        // A missing previous report always counts as a change; otherwise any differing count, flag
        // or mailbox does. accountId is not compared, and newInfo must not be null.
        return oldInfo == null
                || oldInfo.getNewMsg() != newInfo.getNewMsg()
                || oldInfo.getOldMsg() != newInfo.getOldMsg()
                || oldInfo.getNewUrgentMsg() != newInfo.getNewUrgentMsg()
                || oldInfo.getOldUrgentMsg() != newInfo.getOldUrgentMsg()
                || oldInfo.hasMsg() != newInfo.hasMsg()
                || !TextUtils.equals(oldInfo.getMailBox(), newInfo.getMailBox());
    }
}
