/*
 * Starts and stops the app's background services as the app moves between foreground and
 * background and as the screen turns on or off. The behavior depends on the platform version and
 * on a run-in-background flag, which is updated whenever that preference changes. On Oreo or
 * later, or with the flag on, screen intents are re-sent through the local broadcast manager and
 * not acted on here. Below Oreo with the flag off, screen-off stops the services and screen-on
 * starts them when config entry 2101 is true. Starting needs the app to be running, and stopping
 * is skipped while any call is active.
 */
package com.valnorel.android.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import valnorel.EngineAccountManager
import valnorel.AndroidVersion
import valnorel.CallManager
import valnorel.ConfigFactory
import valnorel.DebugFlags
import valnorel.Logger
import valnorel.PhoneUtils
import valnorel.PreferenceObserver

/**
 * Lifecycle observer. On the first ON_START it registers a screen on/off receiver, which
 * stopListening removes until the next ON_START. On Oreo or later, and only while
 * run-in-background is off, it starts services on ON_RESUME and stops them on ON_STOP.
 */
class BackgroundState(
    private val applicationContext: Context,
    private val accountManager: EngineAccountManager,
    private val runInBackPrefKey: String,
    private var runInBackground: Boolean
) : PreferenceObserver {

    /**
     * Tracks registration so ON_START registers the receiver once, and stopListening unregisters
     * only a receiver that is registered. Unregistering one that isn't registered throws
     * IllegalArgumentException.
     */
    private var screenReceiverAdded = false
    /**
     * Read once at construction, because the platform version cannot change while the process
     * runs.
     */
    private val isOreoOrLater = AndroidVersion.isOreoOrLater()
    private val screenReceiver: BroadcastReceiver = ScreenReceiver()

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key != null && key == runInBackPrefKey) {
            if (DebugFlags.isEnabled()) {
                Logger.log("BackgroundState", ".onSharedPreferenceChanged")
            }
            // A null preferences object or a missing value both count as false.
            runInBackground = sharedPreferences?.getBoolean(key, false) ?: false
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        handleLifecycleEvent(event)
    }

    private fun handleLifecycleEvent(event: Lifecycle.Event) {
        if (Lifecycle.Event.ON_START == event && !screenReceiverAdded) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            applicationContext.registerReceiver(screenReceiver, filter)
            screenReceiverAdded = true
        }
        if (isOreoOrLater && !runInBackground) {
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    startBackgroundService()
                }
                Lifecycle.Event.ON_STOP -> {
                    stopBackgroundService()
                }
                else -> {
                }
            }

            // Logging sits inside the Oreo and run-in-background check, so events that skip that
            // branch are never logged.
            if (DebugFlags.isEnabled()) {
                Logger.log("BackgroundState", "handleLifecycleEvent $event")
            }
        }
    }

    override fun startListening() {}

    override fun stopListening() {
        if (screenReceiverAdded) {
            applicationContext.unregisterReceiver(screenReceiver)
            screenReceiverAdded = false
        }
    }

    private fun stopBackgroundService() {
        val calls = CallManager.getInstance()
        // Services stay up while a call is active, so leaving the foreground or turning the screen
        // off in mid-call does not stop them.
        if (!calls.hasActiveCalls()) {
            PhoneUtils.stopAllServices(applicationContext)
        }
    }

    private fun startBackgroundService() {
        // Does nothing unless the app is running. Messaging is stopped before the poll service is
        // ensured, and accounts are refreshed only if the poll service then reports that it is
        // running.
        if (PhoneUtils.isAppRunning()) {
            PhoneUtils.stopMessaging()
            PhoneUtils.ensurePollService()
            if (PollEventsService.isRunning()) {
                accountManager.refreshAccounts()
            }
        }
    }

    inner class ScreenReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action
            if (DebugFlags.isEnabled()) {
                Logger.log("BackgroundState", " - onReceive: action=$action")
            }
            // Rebroadcasts the same intent locally to in-process listeners when either condition
            // holds. Only below Oreo with run-in-background off does this receiver stop or start
            // services itself.
            if (isOreoOrLater || runInBackground) {
                val lbm = LocalBroadcastManager.getInstance(ValnorelApp.getContext())
                lbm.sendBroadcast(intent)
            } else {
                if (Intent.ACTION_SCREEN_OFF == action) {
                    stopBackgroundService()
                } else if (Intent.ACTION_SCREEN_ON == action) {
                    val config = ConfigFactory.getConfig()
                    // Screen-on restarts services only when config entry 2101 is true. Screen-off
                    // always attempts the stop, subject to the active-call check.
                    if (config.getBoolean(2101)) {
                        startBackgroundService()
                    }
                }
            }
        }
    }

}
