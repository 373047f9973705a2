/*
 * Turns message-waiting broadcasts into MwiUserInfo objects and hands them to MwiManager, which it
 * binds as its listener at construction. A broadcast saying the polling service stopped clears the
 * manager's per-account info instead. Extras missing from the intent fall back to zero or false.
 * Updates for an id with no known account are dropped.
 */
package com.valnorel.android.accounts.mwi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

import valnorel.Account;

public class MwiReceiver extends BroadcastReceiver {

    /**
     * The two literals join into one action string; senders must use exactly this value.
     */
    public static final String ACTION_RECEIVED_NEW_MESSAGE = "com.valnorel.android.accounts.mwi" +
        ".RECEIVED_NEW_MESSAGE";

    public static final String HAS_MSG_EXTRA = "HAS_MSG_EXTRA";
    public static final String USER_ID_EXTRA = "USER_ID_EXTRA";
    public static final String NEW_MSG_EXTRA = "NEW_MSG_EXTRA";
    public static final String OLD_MSG_EXTRA = "OLD_MSG_EXTRA";
    public static final String NEW_URG_MSG_EXTRA = "NEW_URG_MSG_EXTRA";
    public static final String OLD_URG_MSG_EXTRA = "OLD_URG_MSG_EXTRA";
    public static final String MAILBOX_EXTRA = "MAILBOX_EXTRA";

    private MwiInfoReceiveListener listener;

    public MwiReceiver() {
        super();

        listener = MwiManager.getInstance();
    }

    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no intent or no action are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // The two checks are independent, but one action string cannot match both.
        if(intent.getAction().equals(PollEventsService.SERVICE_STOPPED)) {
            MwiManager.getInstance().destroy();
        }

        if(intent.getAction().equals(ACTION_RECEIVED_NEW_MESSAGE)) {
            MwiUserInfo userInfo = createInfo(intent);

            if(userInfo != null) {
                listener.onReceive(userInfo);
            }
        }
    }

    private MwiUserInfo createInfo(Intent intent) {
        boolean hasNewMessage = intent.getBooleanExtra(HAS_MSG_EXTRA, false);

        // The intent carries a long id, but the stored info uses the account's own int id from
        // findAccount.
        long id = intent.getLongExtra(USER_ID_EXTRA, 0);
        int newMsg = intent.getIntExtra(NEW_MSG_EXTRA, 0);
        int oldMsg = intent.getIntExtra(OLD_MSG_EXTRA, 0);
        int newUrgent = intent.getIntExtra(NEW_URG_MSG_EXTRA, 0);
        int oldUrgent = intent.getIntExtra(OLD_URG_MSG_EXTRA, 0);
        String mailBox = intent.getStringExtra(MAILBOX_EXTRA);

        Account account = ValnorelApp.getInstance().sessions.findAccount(id);

        // No matching account means the update is dropped, and onReceive forwards nothing.
        if(account == null) {
            return null;
        }

        int userId = account.getAccountId();

        // Without the has-message flag, only the mailbox and account id are set; the count extras
        // are ignored even if present.
        if(!hasNewMessage) {

            MwiUserInfo userInfo = new MwiUserInfo();
            userInfo.setMailBox(mailBox);
            userInfo.setAccountId(userId);

            return userInfo;
        }

        MwiUserInfo userInfo = new MwiUserInfo();
        userInfo.setAccountId(userId);
        userInfo.setNewMsg(newMsg);
        userInfo.setOldMsg(oldMsg);
        userInfo.setNewUrgentMsg(newUrgent);
        userInfo.setOldUrgentMsg(oldUrgent);
        userInfo.setHasMsg(hasNewMessage);
        userInfo.setMailBox(mailBox);

        return userInfo;
    }

    public interface MwiInfoReceiveListener {
        void onReceive(MwiUserInfo userInfo);
    }
}
