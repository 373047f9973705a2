package com.valnorel.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.context.ActionBroadcastReceiver;

/**
 * Enabled while the app runs: a number dialled with the phone's own dialler is placed through the
 * app instead.
 */
public class NewOutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = getResultData();
        if (number == null) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        if (TextUtils.isEmpty(number)) {
            return;
        }
        setResultData(null);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                ActionBroadcastReceiver.getCallIntent(context, number, "native_dialer", null));
    }
}
