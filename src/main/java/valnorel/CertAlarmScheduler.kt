/*
 * Sets an inexact repeating wakeup alarm that broadcasts to CertReceiver. The repeat interval is
 * read from configuration in minutes and capped at one day.
 */
package valnorel

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import com.valnorel.android.cert.CertReceiver

import java.util.concurrent.TimeUnit

object CertAlarmScheduler {

	@JvmStatic
	fun scheduleCertCheck(applicationContext: Context) {
		val manager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		val intent = Intent(applicationContext, CertReceiver::class.java)

		// FLAG_IMMUTABLE is added only from API 23 on. In both branches FLAG_CANCEL_CURRENT
		// replaces any existing matching PendingIntent.
		val pending = if (Build.VERSION.SDK_INT < 23)
			PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
		else
			PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

		val intervalMinutes = ConfigFactory.getConfig().getInt(806)
		val intervalMillis = clampIntervalMillis(intervalMinutes)
		// The first alarm fires about 15 minutes from now (60 × 15000 ms = 900000 ms) on the
		// elapsed-time clock, which keeps counting during sleep.
		manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 15000, intervalMillis, pending)
	}

	// Limits the repeat interval to at most one day.
	private fun clampIntervalMillis(intervalMinutes: Int): Long {
		var intervalMillis = TimeUnit.MINUTES.toMillis(intervalMinutes.toLong())
		// For example, 1440 minutes passes unchanged, while 1500 minutes is cut to 86400000 ms.
		if (intervalMillis > TimeUnit.HOURS.toMillis(24)) {
			if(isDebugEnabled()) {
				Logger.log("CertReceiver", "Interval bigger than 24 hours")
			}
			intervalMillis = TimeUnit.HOURS.toMillis(24)
		}
		return intervalMillis
	}

}
