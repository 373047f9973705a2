/*
 * Static helpers shared across the app, working through the ValnorelApp instance captured when the
 * class loads and through the AppDatabase singleton. The app-running flag is a string stored in
 * AppDatabase: isAppRunning reads it, and exitApp sets it to false. exitApp tears down services,
 * notifications and flags only when CallManager reports no active calls; otherwise it only shows a
 * toast. Reported exceptions are logged and then passed to the app's uncaught-exception handler,
 * if one is set.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.valnorel.android.msg.transaction.MessagingNotification;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.MainActivity;
import com.zoiperpremium.android.app.R;

import java.util.List;
import java.util.Random;

public final class PhoneUtils
{
    /**
     * Read when the class is initialised, so ValnorelApp.getInstance() must already be non-null at
     * first use.
     */
    private static final ValnorelApp app = ValnorelApp.getInstance();

    private PhoneUtils() {
    }

    /**
     * Checks run in order: at least one stored account, an allowed wireless network, then either a
     * call feature or an idle call state. The network toast is shown even when showMessage is
     * false.
     */
    public static boolean isReadyToDial(boolean showMessage)
    {
        if (AppDatabase.getInstance().getAccountCount() == 0) {
            if (showMessage) {
                ToastHelper.show(R.string.toast_no_account_to_dial);
            }
            return false;
        }

        //dialing is not allowed on a wrong wireless network type
        if (!app.networkConnection.isNetworkAllowed()) {
            ToastHelper.show(R.string.wrong_wireless_network_type);
            return false;
        }

        //dialing is allowed if the call features permit it or no call is active
        if ((CallFeatures.allowsMultipleCalls() || CallFeatures.allowsCallOverride()) || app.sessions.getCallState().equals(AccountSession.CallState.IDLE)) {
            return true;
        } else {
            //there is already an active call
            if (showMessage) {
                ToastHelper.show(R.string.toast_has_active_call);
            }
            return false;
        }
    }

    public static void showToast(int messageId) {
        Toast.makeText(app.getApplicationContext(), app.getString(messageId), Toast.LENGTH_SHORT).show();
    }

    public static void showToastMessage(String message) {
        Toast.makeText(app.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(int messageId) {
        Toast.makeText(app.getApplicationContext(), app.getString(messageId), Toast.LENGTH_LONG).show();
    }

    public static void reportQrError(String tag, String displayError, String logError) {
        if (displayError == null) {
            displayError = app.getString(R.string.toast_qr_general_parse_error);
        }

        if (logError != null) {
            Logger.log(tag, logError);
        }

        // The application object itself serves as the toast context here.
        Toast.makeText(app, displayError, Toast.LENGTH_LONG).show();
    }

    public static boolean isAppRunning() {
        String running = AppDatabase.getInstance().getValue("com.zoiperpremium.android.app.common.model.constant.key.IS_VALNOREL_RUNNING");
        // Only a stored "true" (ignoring case) counts as running; a missing value parses from null
        // as false.
        return Boolean.parseBoolean(running);
    }

    public static void setAppRunning(boolean running) {
        AppDatabase.getInstance().setValue("com.zoiperpremium.android.app.common.model.constant.key.IS_VALNOREL_RUNNING", running ? "true" : "false");
    }

    public static Intent createMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static void stopMessaging() {
        //exit messaging
        PushServiceRegistry.getInstance().stop();
    }

    public static boolean exitApp() {
        Context context = app.getApplicationContext();

        // Exit is refused while any call is active; the return value reports whether teardown
        // happened.
        boolean canExit = !CallManager.getInstance().hasActiveCalls();
        if (canExit) {
            // Services are stopped before the service flag, the network connection and the running
            // flag are cleared.
            stopAllServices(context);
            app.setServiceEnabled(false);
            app.networkConnection.stop();
            //cancel messaging notifications
            MessagingNotification.cancelNotification(app, MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID);
            MessagingNotification.cancelNotification(app, 789);
            app.setTrialActive(false);
            app.setCallLogEnabled(true);
            setAppRunning(false);

            //send broadcast intent
            Intent intent = new Intent(AppActions.exitAction());
            app.sendBroadcast(intent);

            AppEventLog eventLog = AppEventLog.getInstance();
            eventLog.release();
            AutoAnswerSettings.ensureDefaultSettings();
            InvalidPushTokenUtils.enableInvalidPushToken(app.getPrefs());
        } else {
            //cannot exit from application
            Toast.makeText(context, context.getString(R.string.toast_cannot_exit), Toast.LENGTH_SHORT).show();
        }
        return canExit;
    }

    public static void stopAllServices(Context context) {
        // The status notification is refreshed before push messaging is unregistered.
        refreshMissedCallNotification();
        //stop messaging
        PushServiceRegistry.getInstance().unregister(context);
    }

    public static void refreshMissedCallNotification() {
        // MissedCallNotifier.getInstance is null until MissedCallNotifier.init has run, so this
        // needs init first. The update sits between beginUpdate and endUpdate on app.accounts.
        app.accounts.beginUpdate(false);
        //update registration notification
        MissedCallNotifier.getInstance().updateRegistrationNotification();
        app.accounts.endUpdate(false);
    }

    public static int getActiveAccountId() {
        // Stays 0 when there is no session.
        int activeAccountId = 0;
        AccountSession accountSession = ValnorelApp.getInstance().getSessions();
        if (accountSession != null) {
            activeAccountId = accountSession.getAccount().getAccountId();
        }
        return activeAccountId;
    }

    public static int getSipAccountId() {
        // Stays -1 when there is no session, or when the account is not SIP and the database has
        // no active SIP account.
        int sipAccountId = -1;
        AccountSession accountSession = ValnorelApp.getInstance().getSessions();
        if (accountSession != null) {
            Account account = accountSession.getAccount();
            if (account.getConfig().getProtocol().equals(ProtocolType.PROTO_SIP)) {
                //account is sip account
                sipAccountId = account.getAccountId();
            } else {
                //look up the first active sip account
                AppDatabase accountManager = AppDatabase.getInstance();
                // Matches active stored accounts whose type equals the SIP protocol's toString
                // value.
                String conditions = "is_active = '1' AND type = '" + ProtocolType.PROTO_SIP.toString() + "'";
                List<StoredAccount> accounts = accountManager.getAccounts(conditions);
                if (!accounts.isEmpty()) {
                    sipAccountId = accounts.get(0).getAccountId();
                }
            }
        }
        return sipAccountId;
    }

    public static void ensurePollService() {
        Context context = app.getApplicationContext();
        if (!PollEventsService.isRunning()) {
            //start service
            Logger.log("PhoneUtils", "start PollEventsService");
            Intent intent = new Intent(context, PollEventsService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public static String getBuildDate() {
        // Expects at least eight characters, year then month then day, and reorders them as
        // day.month.year. A shorter string throws StringIndexOutOfBoundsException.
        String buildTimeStamp = ConfigFactory.getInstance().getString(1802);
        String year = buildTimeStamp.substring(0, 4);
        String month = buildTimeStamp.substring(4, 6);
        String day = buildTimeStamp.substring(6, 8);

        return day + "." + month + "." + year;
    }

    public static int randomNotificationId() {
        // Gives a value from 10000 to 1,009,999, using a new Random on each call.
        return 10000 + (new Random()).nextInt(1000000);
    }

    public static String formatDuration(String timeInMilis) {
        // Truncates milliseconds to seconds, so "65400" gives 65. Anything up to 20 seconds, such
        // as "20999", is replaced by the configured value. Non-numeric input throws
        // NumberFormatException.
        long duration = Long.valueOf(timeInMilis) / 1000;
        if (duration <= 20) {
            //short calls show the configured minimal duration
            duration = ConfigFactory.getInstance().getInt(231);
        }
        return String.valueOf(duration);
    }

    public static void refreshAccounts() {
        // Accounts are refreshed only while the poll service runs.
        if (!PollEventsService.isRunning()) {
            return;
        }
        //Load accounts
        AppDatabase am = AppDatabase.getInstance();
        // This local variable shadows the static field of the same name.
        ValnorelApp app = ValnorelApp.getInstance();
        for (StoredAccount storedAccount : am.getAccountList()) {
            Account account = app.sessions.getAccount(storedAccount.getAccountId());
            if (account != null) {
                try {
                    //update codecs of accounts
                    List<CodecItem> codecList = am.getCodecs(storedAccount.getAccountId());
                    // Accounts without a codec list are skipped. SIP accounts also get
                    // refreshSipSettings after applyConfig. An AccountException is logged and the
                    // loop moves on to the next account.
                    if (codecList != null) {
                        storedAccount.setCodecs(codecList);
                        account.applyConfig(storedAccount);
                        if (storedAccount.getProtocol().equals(ProtocolType.PROTO_SIP)) {
                            account.refreshSipSettings();
                        }
                    }
                } catch (AccountException e) {
                    handleException("PhoneUtils", e);
                }
            }
        }
    }

    public static void handleException(String tag, Exception e) {
        String message = getExceptionMessage(e);
        logException(tag, message, e);
    }

    public static void reportException(String tag, String message, Exception e) {
        if (message == null) {
            handleException(tag, e);
        } else {
            // The exception message is joined to the caller's text with no separator between them.
            String msg = getExceptionMessage(e) + message;
            logException(tag, msg, e);
        }
    }

    private static void logException(String tag, String message, Exception e) {
        Logger.log(tag, "PollEventsService running - " + VoipContext.getInstance().isPollingServiceRunning());
        Logger.log(tag, message);

        // The caught exception is passed to the app's handler as if it were uncaught, but only
        // when a handler is set.
        Thread.UncaughtExceptionHandler handler = app.getExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), e);
        }
    }

    private static String getExceptionMessage(Exception e) {
        String message = e.getMessage();
        // Falls back to toString for exceptions without a message, so the logged text is never
        // null.
        if (message == null) {
            message = e.toString();
        }
        return message;
    }
}
