/*
 * Sums the new-message counts of every account in the map into one MwiAllMessagesInfo; an empty
 * map gives a total of 0.
 */
package com.valnorel.android.accounts.mwi;

import java.util.Map;

public class MwiAllMessagesInfoCalculator {

    private final Map<Integer, MwiUserInfo> userInfo;

    public MwiAllMessagesInfoCalculator(Map<Integer, MwiUserInfo> userInfo) {
        this.userInfo = userInfo;
    }

    public MwiAllMessagesInfo calculate() {
        int newMsg = 0;
        for (MwiUserInfo info : userInfo.values()) {
            newMsg += info.getNewMsg();
        }
        return new MwiAllMessagesInfo(newMsg);
    }
}
