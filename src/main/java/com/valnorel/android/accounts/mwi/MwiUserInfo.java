/*
 * A mutable holder filled through setters, with new, old and urgent counts, a has-messages flag
 * and the mailbox. Every field starts at 0, false or null.
 */
package com.valnorel.android.accounts.mwi;

/**
 * The last voicemail-indicator report of one account.
 */
public class MwiUserInfo {

    /**
     * Not compared by NewMwiInfoInspector; it only tells which account the report belongs to.
     */
    private int accountId;
    private int newMsg;
    private int oldMsg;
    private int newUrgentMsg;
    private int oldUrgentMsg;
    /**
     * Set apart from the counts, so it can disagree with them; NewMwiInfoInspector compares it on
     * its own.
     */
    private boolean hasMsg;
    /**
     * May stay null; NewMwiInfoInspector compares it in a way that tolerates null.
     */
    private String mailBox;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getNewMsg() {
        return newMsg;
    }

    public void setNewMsg(int newMsg) {
        this.newMsg = newMsg;
    }

    public int getOldMsg() {
        return oldMsg;
    }

    public void setOldMsg(int oldMsg) {
        this.oldMsg = oldMsg;
    }

    public int getNewUrgentMsg() {
        return newUrgentMsg;
    }

    public void setNewUrgentMsg(int newUrgentMsg) {
        this.newUrgentMsg = newUrgentMsg;
    }

    public int getOldUrgentMsg() {
        return oldUrgentMsg;
    }

    public void setOldUrgentMsg(int oldUrgentMsg) {
        this.oldUrgentMsg = oldUrgentMsg;
    }

    public boolean hasMsg() {
        return hasMsg;
    }

    public void setHasMsg(boolean hasMsg) {
        this.hasMsg = hasMsg;
    }

    public String getMailBox() {
        return mailBox;
    }

    public void setMailBox(String mailBox) {
        this.mailBox = mailBox;
    }

    @Override
    public String toString() {
        return "MwiUserInfo{accountId=" + accountId + ", new=" + newMsg + ", old=" + oldMsg
                + ", newUrgent=" + newUrgentMsg + ", oldUrgent=" + oldUrgentMsg
                + ", hasMsg=" + hasMsg + ", mailBox=" + mailBox + "}";
    }
}
