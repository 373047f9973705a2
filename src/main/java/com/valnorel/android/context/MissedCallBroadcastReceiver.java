/*
 * Turns missed-call notification actions into the local call and message broadcasts that
 * ActionBroadcastReceiver handles. The two static factories build PendingIntents aimed at this
 * receiver with the number in an extra, and onReceive reads the number back to build the matching
 * local intent. The forwarded call intent never carries the dialer flag, so unlock codes are not
 * checked for it.
 */
package com.valnorel.android.context;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MissedCallBroadcastReceiver extends BroadcastReceiver {
    private final static String ACTION_MISSED_CALL_CALLBACK = "com.valnorel.android.context.ACTION_MISSED_CALL_CALLBACK";
    private final static String ACTION_MISSED_CALL_MESSAGE = "com.valnorel.android.context.ACTION_MISSED_CALL_MESSAGE";
    
    private final static String EXTRA_NUMBER = "com.valnorel.android.context.MISSED_CALL_EXTRA_NUMBER";
    /**
     * The analytics action and label of the forwarded call
     * intent.
     */
    private final static String ANALYTICS_ACTION = "A Dial Event";
    private final static String ANALYTICS_LABEL = "A Dial from Call Log";

    /**
     * The platform creates broadcast receivers through a public no-argument constructor.
     */
    public MissedCallBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Intents without an action or without the number extra are dropped.
        if (action == null) { return; }
        if (!intent.hasExtra(EXTRA_NUMBER)) { return; }
        String number = intent.getStringExtra(EXTRA_NUMBER);
        if (action.equals(ACTION_MISSED_CALL_CALLBACK)) {
            // The call is tagged with the fixed analytics action and label, then sent locally,
            // where ActionBroadcastReceiver applies all of its gates.
            Intent callIntent = ActionBroadcastReceiver.getCallIntent(context, number,ANALYTICS_ACTION,ANALYTICS_LABEL);
            LocalBroadcastManager.getInstance(context).sendBroadcast(callIntent);
        }
        if (action.equals(ACTION_MISSED_CALL_MESSAGE)) {
            Intent smsIntent = ActionBroadcastReceiver.getSendMessageIntent(context, number);
            LocalBroadcastManager.getInstance(context).sendBroadcast(smsIntent);
        }
    }
    
    /**
     * Distinct request codes keep the callback and message PendingIntents apart.
     * FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same code, so only the latest
     * number stays live. FLAG_IMMUTABLE exists only from API 23, so it is added only there.
     */
    public static PendingIntent getCallbackPendingIntent(Context context, String number) {
        int requestCode = 500001;

        Intent intent = new Intent(ACTION_MISSED_CALL_CALLBACK);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.setClass(context, MissedCallBroadcastReceiver.class);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
    
    /**
     * Works like getCallbackPendingIntent, with its own request code and the message action.
     */
    public static PendingIntent getMessagePendingIntent(Context context, String number) {
        int requestCode = 500002;
        
        Intent intent = new Intent(ACTION_MISSED_CALL_MESSAGE);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.setClass(context, MissedCallBroadcastReceiver.class);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
