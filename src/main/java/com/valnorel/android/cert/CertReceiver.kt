/*
 * Forwards any received broadcast to the certificate checker as a call start, but only while the
 * poll-events service is running.
 */
package com.valnorel.android.cert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valnorel.android.phone.PollEventsService
import valnorel.CertManagerHolder

class CertReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (PollEventsService.isRunning()) {
            CertManagerHolder.getCertChecker().onCallStart()
        }
    }

}
