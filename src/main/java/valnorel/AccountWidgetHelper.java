/*
 * Builds the home-screen widget views, each showing one stored account's name and an icon for that
 * account's registration state. Each widget's account id lives in the default SharedPreferences
 * under a key made from the widget id. updateAllWidgets rebuilds and pushes the views of every
 * placed widget through buildWidgetViews, which reads that key, looks the account up in
 * AccountManager and then in the app's sessions. When a live session account exists, tapping the
 * icon sends a broadcast to AccountManagementReceiver asking it to register or unregister that
 * account.
 */
package valnorel;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.QuickContactBadge;
import android.widget.RemoteViews;

import com.valnorel.android.phone.AccountManagementReceiver;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.ValnorelWidgetProvider;
import com.zoiperpremium.android.app.R;

public class AccountWidgetHelper {
    public static void updateAllWidgets(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, ValnorelWidgetProvider.class);
        // Covers every placed ValnorelWidgetProvider instance. With no widgets placed the array is
        // empty and nothing is sent.
        int[] widgetIds = widgetManager.getAppWidgetIds(component);

        // Each widget's views are rebuilt from a fresh RemoteViews, so nothing set by an earlier
        // update carries over.
        for (int widgetId : widgetIds) {
            RemoteViews remoteViews = buildWidgetViews(context, widgetId);
            widgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * With no stored id (-1) the bare layout is returned, with no icon, name or click action set.
     * A stored id whose account no longer exists gets the removed icon and text. An existing
     * account without a session account gets the not-registered icon and no click action. The tap
     * action is only attached when a session account is found.
     */
    public static RemoteViews buildWidgetViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.valnorel_wedget_layout);
        int accountId = getWidgetAccountId(context, widgetId);
        if (accountId != -1) {
            StoredAccount account = AccountManager.getInstance().getAccountById(accountId);
            ValnorelApp app = ValnorelApp.getInstance();

            if (account != null) {
                // The session lookup uses the id held by the stored account rather than the
                // preference value read above.
                Account serviceAccount = app.sessions.getAccount(account.getAccountId());

                if (serviceAccount != null) {
                    Account.RegistrationState registrationState = serviceAccount.getRegistrationState();
                    remoteViews.setOnClickPendingIntent(R.id.account_widget_icon, createAccountPendingIntent(registrationState, account.getAccountId(), context));
                    // FAILED and DISCONNECTED share the failed icon, and any state not named here
                    // falls to the not-registered icon.
                    if (registrationState.equals(Account.RegistrationState.READY)) {
                        remoteViews.setImageViewResource(R.id.account_widget_icon, R.drawable.widget_account_registered);
                        remoteViews.setTextViewText(R.id.account_widget_name, account.getName());
                    } else if (registrationState.equals(Account.RegistrationState.FAILED)) {
                        remoteViews.setImageViewResource(R.id.account_widget_icon, R.drawable.widget_account_failed);
                        remoteViews.setTextViewText(R.id.account_widget_name, account.getName());
                    } else if (registrationState.equals(Account.RegistrationState.REGISTERING)) {
                        remoteViews.setImageViewResource(R.id.account_widget_icon, R.drawable.widget_account_registering);
                        remoteViews.setTextViewText(R.id.account_widget_name, account.getName());
                    } else if (registrationState.equals(Account.RegistrationState.DISCONNECTED)) {
                        remoteViews.setImageViewResource(R.id.account_widget_icon, R.drawable.widget_account_failed);
                        remoteViews.setTextViewText(R.id.account_widget_name, account.getName());
                    } else {
                        remoteViews.setImageViewResource(R.id.account_widget_icon, R.drawable.widget_account_not_registered);
                        remoteViews.setTextViewText(R.id.account_widget_name, account.getName());
                    }
                } else {
                    remoteViews.setImageViewResource(R.id.account_widget_icon, R.drawable.widget_account_not_registered);
                    remoteViews.setTextViewText(R.id.account_widget_name, account.getName());
                }
            } else {
                remoteViews.setImageViewResource(R.id.account_widget_icon, R.drawable.widget_account_removed);
                remoteViews.setTextViewText(R.id.account_widget_name, app.getString(R.string.widget_account_removed));
            }
        }
        return remoteViews;
    }

    /**
     * Returns -1 for a widget with no stored account, which buildWidgetViews reads as not
     * configured.
     */
    public static int getWidgetAccountId(Context context, int widgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(getWidgetPrefKey(widgetId), -1);
    }

    /**
     * For example, widget id 7 gives the key "accoun_widget_7". The writer and the readers of the
     * key must all build it here.
     */
    public static String getWidgetPrefKey(int widgetId) {
        return "accoun_widget_" + widgetId;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so
     * getWidgetAccountId returns -1 for this widget straight after.
     */
    public static void clearWidgetAccount(Context context, int widgetId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(AccountWidgetHelper.getWidgetPrefKey(widgetId));
        editor.apply();
    }

    public static void setBadgeOverlay(QuickContactBadge contactBadge, Drawable overlay) {
        contactBadge.setOverlay(overlay);
    }

    /**
     * Only NOT_REGISTERED gets the register action. READY, REGISTERING, FAILED and every other
     * state get the unregister action. Extras are ignored when Android matches PendingIntents, so
     * the request code from PhoneUtils.randomNotificationId is the only thing here that keeps one
     * widget's intent apart from another's. FLAG_UPDATE_CURRENT would otherwise overwrite the
     * account_id of a matching entry.
     */
    private static PendingIntent createAccountPendingIntent(Account.RegistrationState registrationState, int accountId, Context context) {
        Intent intent = new Intent(context, AccountManagementReceiver.class);
        intent.putExtra("account_id", accountId);

        if (registrationState.equals(Account.RegistrationState.NOT_REGISTERED)) {
            intent.setAction("com.valnorel.android.phone.REGISTER_ACCOUNT");
        } else {
            intent.setAction("com.valnorel.android.phone.UNREGISTER_ACCOUNT");
        }

        intent.putExtra("remove_account", false);

        // FLAG_IMMUTABLE only exists from API 23 (M), so older releases get FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, PhoneUtils.randomNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return PendingIntent.getBroadcast(context, PhoneUtils.randomNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
