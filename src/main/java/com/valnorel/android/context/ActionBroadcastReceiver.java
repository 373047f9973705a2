/*
 * Turns in-app local broadcasts into outgoing calls or messaging screens. Callers build intents
 * with the static getCallIntent, getVideoCallIntent or getSendMessageIntent factories and send
 * them through LocalBroadcastManager, where the instance registered by the constructor receives
 * them. onReceive applies its gates in a fixed order: the number extra must be present, and a
 * number flagged as coming from the dialer is checked against configured unlock codes. After that,
 * canSendCall's account, network and active-call checks must pass and a 2000 ms throttle window
 * must have elapsed. A call then goes through placeCall, which resolves the account, runs MMI
 * codes and normalizes the number before CallStarter runs; a message opens ComposeMessageActivity
 * on an existing thread or a new one.
 */
package com.valnorel.android.context;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.UnlockMessageActivity;
import com.zoiperpremium.android.app.R;

import valnorel.AccountManager;
import valnorel.AppDatabase;
import valnorel.AccountSession;
import valnorel.Account;
import valnorel.PermissionPolicyProvider;
import valnorel.CallFeatures;
import valnorel.CallManager;
import valnorel.CallSession;
import valnorel.CallStarter;
import valnorel.ConfigFactory;
import valnorel.DebugFlags;
import valnorel.DebugLogSettings;
import valnorel.DialString;
import valnorel.Logger;
import valnorel.MmiCode;
import valnorel.PreferenceTracker;
import valnorel.PresenceManager;
import valnorel.PresenceUpdate;
import valnorel.RecipientQuery;
import valnorel.ToastHelper;

public class ActionBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = "ActionBroadcastReceiver";

    private final static String ACTION_CALL = "com.valnorel.android.context.ACTION_CALL";
    private final static String ACTION_SEND_MESSAGE = "com.valnorel.android.context.ACTION_SEND_MESSAGE";

    private final static String EXTRA_ANALYTICS_ACTION = "EXTRA_ANALYTICS_ACTION";
    private final static String EXTRA_ANALYTICS_LABEL = "EXTRA_ANALYTICS_LABEL";

    private final static String EXTRA_NUMBER = "EXTRA_NUMBER";
    private final static String EXTRA_IS_VIDEO = "EXTRA_IS_VIDEO";
    private final static String EXTRA_USER_ID = "EXTRA_USER_ID";

    private final static String EXTRA_PLACE_CALL_FROM_DIALER = "EXTRA_PLACE_CALL_FROM_DIALER";
    private final static String EXTRA_SHOW_UNLOCK_VALNOREL_GOLD = "EXTRA_SHOW_UNLOCK_VALNOREL_GOLD";
    private final static String EXTRA_SHOW_UNLOCK_DEBUG_MODE = "EXTRA_SHOW_UNLOCK_DEBUG_MODE";

    /**
     * Elapsed-realtime stamp of the last action that passed every gate. It starts at 0, so the
     * first action can be throttled only within the first two seconds after boot.
     */
    private long lastActionTime;
    /**
     * Minimum gap in milliseconds between accepted actions, compared with the elapsed time in
     * isThrottled.
     */
    private int throttleInterval = 2000;

    /**
     * This registration receives only broadcasts sent through LocalBroadcastManager and only for
     * these two actions; the context is used just to get the manager.
     */
    public ActionBroadcastReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CALL);
        intentFilter.addAction(ACTION_SEND_MESSAGE);

        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "onReceive action="+action);
        // Without the number extra nothing happens, whatever the action.
        if (!intent.hasExtra(EXTRA_NUMBER)) { return; }
        
        String number = intent.getStringExtra(EXTRA_NUMBER);
        // Only broadcasts flagged as coming from the dialer are checked for an unlock code. A
        // matching code opens the unlock screen and stops here, so no call is placed.
        boolean is_from_call_history = intent.getBooleanExtra(EXTRA_PLACE_CALL_FROM_DIALER, false);
        
        if(is_from_call_history) {
            if (handleUnlockCode(context, number)){return;}
        }
        // canSendCall(true) runs before the action and throttle checks, so its toasts can appear
        // even for a broadcast that is dropped afterwards.
        if (!canSendCall(true)){return;}
        if (action == null) { return; }
        if (isThrottled()) { return; }
        // The stamp is set before the action runs. A call refused for missing microphone
        // permission or a stopped service therefore still starts a new 2000 ms window.
        lastActionTime = SystemClock.elapsedRealtime();

        if (action.equals(ACTION_CALL)) {
            // Without microphone permission only a toast is shown and no call is attempted.
            if (PermissionPolicyProvider.getInstance().hasMicrophonePermission(context)) {
                placeCall(context, intent);
            } else {
                ToastHelper.showToast(context, context.getResources().getString(R.string.missing_microphone_permission_error_toast));
            } 
        }  else if (action.equals(ACTION_SEND_MESSAGE)) {
            ContentResolver cr = context.getContentResolver();
            // Any recipient row means a thread already exists. With no row a blank compose screen
            // opens for the number; otherwise the first row's first column is used as the thread
            // id. The receiver has the application's context, so the screen starts a new task.
            Cursor cursor = cr.query(RecipientQuery.URI, RecipientQuery.PROJECTION, "(recipient=  ?)",
                    new String[] { String.valueOf(number) }, null);
            // A null cursor opens no screen at all.
            if(cursor != null){
                if(cursor.getCount() == 0){
                    context.startActivity(ComposeMessageActivity.createIntent(context, number)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }else{
                    cursor.moveToFirst();
                    context.startActivity(ComposeMessageActivity.createIntent(context, cursor.getLong(0))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                cursor.close();
            }   
        }
    }
    
    /**
     * Example: with lastActionTime 10000 and now 11500 the gap is 1500, below 2000, so the action
     * is dropped; at 12000 the gap equals the interval and the action passes.
     */
    private boolean isThrottled() {

        long throttlingPeriod = SystemClock.elapsedRealtime() - lastActionTime;

        if (throttlingPeriod < throttleInterval) {
            return true;
        }

        return false;
    }

    /**
     * An id of -1 selects the default session; any other id selects that id's session. Returns
     * null when there is no such session, and placeCall then treats the account as unusable.
     */
    private Account getAccount(long accountId) {
        AccountSession session;
        if (accountId == -1) {
            session = ValnorelApp.getInstance().sessions.getDefaultSession();
        } else {
            session = ValnorelApp.getInstance().sessions.getSession(accountId);
        }

        return session != null ? session.getAccount() : null;
    }

    private boolean isAccountUsable(Account account) {
        return account != null && account.isUsable();
    }

    /**
     * Returns false without dialing when the events service is not running or no default account
     * exists. onReceive ignores the returned value.
     */
    private boolean placeCall(Context context, Intent intent) {
        if (!PollEventsService.isRunning()) {
            ToastHelper.showToast(context, R.string.call_not_send_service_not_running);
            return false;
        }

        String number = intent.getStringExtra(EXTRA_NUMBER);
        boolean isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, false);
        // The extra is read as an int and widened to long. A missing extra gives -1, which selects
        // the default account.
        long accountId = intent.getIntExtra(EXTRA_USER_ID, -1);

        Account account = getAccount(accountId);

        // Only a defaulted id is replaced, by the default account's id. An explicit id is kept
        // even when getAccount found no session for it, and the call then goes ahead with isUsable
        // false.
        if (accountId == -1) {
            accountId = resolveAccountId(accountId, account);

            if (accountId == -1) {
                ToastHelper.showToast(context, R.string.call_not_send_missing_default_account);
                return false;
            }
        }

        // An MMI code is executed in place of a call. This happens before the account's usability
        // is checked and before the number is normalized.
        if (CallFeatures.isMmiEnabled()) {
            MmiCode mmi = new MmiCode(number);
            if (mmi.isMmi()) {
                mmi.execute();
                return true;
            }
        }
        boolean isUsable = isAccountUsable(account);
        
        // CallStarter receives the normalized number, not the raw extra.
        CallStarter call = CallStarter.create(normalizeNumber(number), isVideo, isUsable, accountId);

        return call.execute();
    }

    /**
     * Returns the account's own id, or the given id unchanged when there is no account.
     */
    private long resolveAccountId(long accountId, Account account) {
        return account != null ? account.getId() : accountId;
    }

    /**
     * The three rewrite steps run in this fixed order on one DialString, and the result is its
     * string form.
     */
    private String normalizeNumber(String number) {
        DialString dial = new DialString(number);
        dial.applyDialPrefix();
        dial.removeRewriteChars();
        dial.rewriteNumber();

        return dial.toString();
    }

    /**
     * Returns true when the number matches one of two configured codes, each enabled by its own
     * config flag. The comparison ignores case, and the first code wins if both match.
     */
    private boolean handleUnlockCode(Context context, String number) {
        if (ConfigFactory.getConfig().getBoolean(2406)
                && number.equalsIgnoreCase(ConfigFactory.getConfig().getString(2407))) {
            ValnorelApp app = ValnorelApp.getInstance();

            AppDatabase extentions = app.mediaRegistry;
            // The "is_enabled" entry stores hasAnyLicense as read after the trial has been
            // switched on.
            app.setTrialActive(true);
            extentions.put("is_enabled", app.hasAnyLicense());

            startUnlockActivity(context, EXTRA_SHOW_UNLOCK_VALNOREL_GOLD);

            PresenceUpdate presenceUpdate = PresenceManager.getInstance().createUpdate();
            PresenceManager.getInstance().apply(presenceUpdate, false);

            return true;

        } else if (ConfigFactory.getConfig().getBoolean(1306)
                && number.equalsIgnoreCase(ConfigFactory.getConfig().getString(1307))) {
            
            // The second code turns on diagnostics logging and the navigation-changed preference
            // before its unlock screen opens.
            DebugLogSettings.setDiagnosticsEnabled(true);
            PreferenceTracker.setNavigationChanged(true);
            
            startUnlockActivity(context, EXTRA_SHOW_UNLOCK_DEBUG_MODE);
            return true;
        }

        return false;
    }

    /**
     * NEW_TASK is set because the context passed to a receiver is not an activity. The extra key
     * chosen by the caller, set to true, is the only difference between the two screens started
     * here.
     */
    private void startUnlockActivity(Context context, String extra) {
        Intent intent = new Intent(context, UnlockMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(extra, true);

        context.startActivity(intent);
    }

    /**
     * All three checks run every time, with no short circuit, so with showToast true several
     * toasts can appear. Each check returns true when it blocks, and the result is true only when
     * none of them blocks.
     */
    public static boolean canSendCall(boolean showToast) {

        boolean checkAccountCacheSize = checkAccountCacheSize(showToast);
        boolean checkNetworkType = checkNetworkType(showToast);
        boolean checkMultipleCalls = checkActiveCall(showToast);
        if (DebugFlags.isEnabled()) {Logger.d(TAG,"canSendCall: checkAccountCacheSize="+checkAccountCacheSize+" checkNetwork="+checkNetworkType+" checkMultipleCalls="+checkMultipleCalls);}
        
        return !(checkAccountCacheSize || checkNetworkType || checkMultipleCalls);
    }

    /**
     * Builds the same intent as getCallIntent with the video flag added.
     */
    public static Intent getVideoCallIntent(Context context, String phoneNumber, String action, String actionLabel) {
        Intent intent = getCallIntent(context, phoneNumber, action, actionLabel);
        intent.putExtra(ActionBroadcastReceiver.EXTRA_IS_VIDEO, true);

        return intent;
    }

    /**
     * The analytics extras are carried along but read nowhere in this class. With debug flags on,
     * the caller's stack trace is logged. The explicit class is set in addition to the action that
     * the local registration filters on.
     */
    public static Intent getCallIntent(Context context, String phoneNumber, String action, String actionLabel) {
        if (DebugFlags.isEnabled()) {Logger.d(TAG, "getCallIntent - "+phoneNumber);Logger.logStackTrace(TAG);}
        Intent intent = new Intent(ACTION_CALL);
        intent.putExtra(EXTRA_NUMBER, phoneNumber);
        intent.putExtra(EXTRA_ANALYTICS_ACTION, action);
        intent.putExtra(EXTRA_ANALYTICS_LABEL, actionLabel);
        intent.setClass(context, ActionBroadcastReceiver.class);

        return intent;
    }
    
    /**
     * Carries only the action and the number, with no analytics extras.
     */
    public static Intent getSendMessageIntent(Context context, String phoneNumber) {
        Intent intent = new Intent(ACTION_SEND_MESSAGE);
        intent.setClass(context, ActionBroadcastReceiver.class);
        intent.putExtra(EXTRA_NUMBER, phoneNumber);
        
        return intent;
    }


    /**
     * Returns true, blocking the action, when the current network type is not supported; the toast
     * is shown only when requested.
     */
    private static boolean checkNetworkType(boolean showToast) {
        if (!ValnorelApp.getInstance().networkConnection.isNetworkTypeSupported()) {
            
            if (DebugFlags.isEnabled()) {
                Logger.d(TAG, "wrong network type");
            }

            if (showToast) {
                ToastHelper.showToast(R.string.wrong_wireless_network_type);
            }

            return true;
        }
        if (DebugFlags.isEnabled()) {
            Logger.d(TAG, "network supported");
        }

        return false;
    }

    /**
     * Returns true, blocking the action, when the account manager holds no accounts.
     */
    private static boolean checkAccountCacheSize(boolean showToast) {
        if (DebugFlags.isEnabled()) {Logger.d(TAG,"checkAccountCacheSize: showToast="+true);}
        
        AccountManager accountManager = AccountManager.getInstance();
        
        if (DebugFlags.isEnabled()) {Logger.d(TAG,"checkAccountCacheSize: cache.size()="+accountManager.size());}

        if (accountManager.size() == 0) {
            if (showToast) {
                ToastHelper.showToast(R.string.toast_no_account_to_dial);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true, blocking the action, only when three things hold: a current call exists, the
     * call state holder's state is not 2, and either call waiting is enabled or licensing gates
     * calls with no license held.
     */
    private static boolean checkActiveCall(boolean showToast) {
        final CallSession call = CallManager.getInstance().getCurrentCall();
        final int state = ValnorelApp.getInstance().getCallStateHolder().state;
        
        if (DebugFlags.isEnabled()) {Logger.d(TAG,"call=" + call);}

        // True when licensing gates calls and no license is held.
        boolean hasAnyLicense = CallFeatures.isLicenseGated() && !ValnorelApp.getInstance().hasAnyLicense();

        // && binds tighter than ||, so this reads as: (call waiting off and not gated) or no
        // current call or state 2. Any one of these lets the call through.
        if (!CallFeatures.isCallWaitingEnabled() && !hasAnyLicense || call == null || state == 2) {
            return false;
        }

        if (showToast) {
            ToastHelper.showToast(R.string.toast_has_active_call);
        }

        return true;
    }
}
