/*
 * An immutable total of new voicemail messages over all accounts; the no-argument form means zero.
 */
package com.valnorel.android.accounts.mwi;

/**
 * Voicemail totals over all accounts.
 */
public class MwiAllMessagesInfo {

    private final int newMsg;

    public MwiAllMessagesInfo() {
        this(0);
    }

    public MwiAllMessagesInfo(int newMsg) {
        this.newMsg = newMsg;
    }

    public int getNewMsg() {
        return newMsg;
    }
}
