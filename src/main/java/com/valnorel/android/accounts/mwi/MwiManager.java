/*
 * Keeps the latest message-waiting info for each account, keyed by account id, and keeps listeners
 * up to date with it. MwiReceiver passes each parsed update to onReceive. The update is stored,
 * and NewMwiInfoInspector compares it with the previous one. Only when it changed are that
 * account's listeners told, the totals over all accounts recomputed, the total listeners told and
 * the status-bar notification refreshed. One shared instance is created on first getInstance call.
 */
package com.valnorel.android.accounts.mwi;

import com.valnorel.android.phone.ValnorelApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valnorel.Logger;
import valnorel.AccountSession;
import valnorel.Account;
import valnorel.IncomingCallHandler;

public class MwiManager implements MwiReceiver.MwiInfoReceiveListener {
    private static final String TAG = "MwiManager";
    /**
     * Evaluated once, when the class loads, so later debug-level changes do not affect logging
     * here.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private static MwiManager instance;

    private MwiAllMessagesInfo allMessagesInfo = new MwiAllMessagesInfo();
    private Set<MwiAllMessagesInfoListener> allMessagesListeners = new HashSet<>();

    /**
     * One entry per account id; each received update replaces the previous entry, whether or not
     * anything changed.
     */
    private Map<Integer, MwiUserInfo> singleUserInfo = new HashMap<>();
    private Set<MwiSingleUserInfoListener> singleUserListeners = new HashSet<>();

    private MwiManager() {
    }

    /**
     * Returns null when nothing has been received for that account yet, or after destroy or
     * removeSingleUserInfo cleared it.
     */
    public MwiUserInfo getUserInfoByAccountId(int id) {
        return singleUserInfo.get(id);
    }

    /**
     * Returns null when there is no current session or the session has no account.
     */
    public MwiUserInfo getUserInfoByDefaultPhone() {
        AccountSession session = ValnorelApp.getInstance().sessions.getAccountSession();
        if (session != null) {
            Account account = session.getAccount();

            if (account != null) {
                return getUserInfoByAccountId(account.getAccountId());
            }
        }

        return null;
    }

    /**
     * The new listener gets the current value at once, which is null if no info has arrived for
     * its account yet.
     */
    public void addSingleUserListener(MwiSingleUserInfoListener listener) {
        singleUserListeners.add(listener);
        listener.onChange(singleUserInfo.get(listener.getAccountId()));
    }

    public void removeSingleUserListener(MwiSingleUserInfoListener listener) {
        singleUserListeners.remove(listener);
    }

    /**
     * Delivers the current totals right away, so the listener does not wait for the next change.
     */
    public void addAllMessagesListener(MwiAllMessagesInfoListener listener) {
        allMessagesListeners.add(listener);
        listener.onChange(allMessagesInfo);
    }

    public void removeAllMessagesListener(MwiAllMessagesInfoListener listener) {
        allMessagesListeners.remove(listener);
    }

    @Override
    public void onReceive(MwiUserInfo userInfo) {
        if(DBG) {
            Logger.debug(TAG, "onReceive - " + userInfo);
        }

        // An update identical to the stored one leaves the totals, the total listeners and the
        // status bar untouched.
        if(onSingleUserInfoReceived(userInfo)) {
            updateAllMessagesInfo();
        }
    }

    /**
     * Only the per-account map is cleared; the listeners and the last computed totals stay until
     * the next recalculation.
     */
    public void destroy() {
        singleUserInfo.clear();
    }

    private boolean onSingleUserInfoReceived(MwiUserInfo receivedInfo) {
        // put returns the previous entry, or null for the account's first report, and the
        // inspector compares against that.
        MwiUserInfo oldInfo = singleUserInfo.put(receivedInfo.getAccountId(), receivedInfo);

        NewMwiInfoInspector mwiInfoInspector = new NewMwiInfoInspector(oldInfo, receivedInfo);
        boolean hasChanges = mwiInfoInspector.hasChange();

        if(hasChanges) {
            notifySingleUserListeners(receivedInfo);
        }

        return hasChanges;
    }

    /**
     * The totals are recalculated even when the account had no entry.
     */
    public void removeSingleUserInfo(Account account) {
        if(singleUserInfo == null || account == null) {
            return;
        }

        int accountId = account.getAccountId();
        singleUserInfo.remove(accountId);

        updateAllMessagesInfo();
    }

    /**
     * Order matters: the totals are computed first, so both the listeners and the notification see
     * the new value.
     */
    public void updateAllMessagesInfo() {
        MwiAllMessagesInfoCalculator calculator = new MwiAllMessagesInfoCalculator(singleUserInfo);
        allMessagesInfo = calculator.calculate();
        notifyAllMessagesListeners();
        updateStatusBarNotification();
    }

    private void updateStatusBarNotification() {
        int newMsg = allMessagesInfo.getNewMsg();
        // No new messages clears the notification; for example, totals of 3 new messages show it
        // with 3.
        if (newMsg == 0) {
            IncomingCallHandler.getInstance().clearNotification();
        } else {
            IncomingCallHandler.getInstance().showNotification(newMsg);
        }
    }

    private void notifyAllMessagesListeners() {
        for(MwiAllMessagesInfoListener listener : allMessagesListeners) {
            listener.onChange(allMessagesInfo);
        }
    }

    private void notifySingleUserListeners(MwiUserInfo userInfo) {
        for(MwiSingleUserInfoListener listener : singleUserListeners) {
            // Listeners registered for other accounts are skipped.
            if(userInfo.getAccountId() == listener.getAccountId()) {
                listener.onChange(userInfo);
            }
        }
    }

    public static MwiManager getInstance() {
        if(instance == null) {
            instance = new MwiManager();
        }

        return instance;
    }
}
