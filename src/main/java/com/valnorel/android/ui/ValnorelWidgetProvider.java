/*
 * Each widget being updated that has no account yet (-1) gets the default account's id saved under
 * its preference key, and then all widgets are redrawn. Deleting widgets clears their stored
 * accounts.
 */
package com.valnorel.android.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.preference.PreferenceManager;

import valnorel.StoredAccount;
import valnorel.AccountManager;
import valnorel.AccountWidgetHelper;

/**
 * The home-screen widget showing one account's registration state. A new widget takes the default
 * account.
 */
public class ValnorelWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            if (AccountWidgetHelper.getWidgetAccountId(context, widgetId) == -1) {
                StoredAccount account = AccountManager.getInstance().getDefaultAccount();
                // Without a default account the widget stays unassigned, and the next update tries
                // again.
                if (account != null) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putInt(AccountWidgetHelper.getWidgetPrefKey(widgetId), account.getAccountId()).apply();
                }
            }
        }
        // Called after the loop so the saved assignments are already in place.
        AccountWidgetHelper.updateAllWidgets(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            AccountWidgetHelper.clearWidgetAccount(context, widgetId);
        }
    }
}
