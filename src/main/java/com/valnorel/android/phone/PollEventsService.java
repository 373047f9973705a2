package com.valnorel.android.phone;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.incallui.external.CallStateChangedReceiver;
import com.valnorel.android.phone.recording.CallRecordingReceiver;

import valnorel.EngineAccountManager;
import valnorel.ConfigFactory;
import valnorel.Logger;
import valnorel.NotificationFactory;
import valnorel.PhoneUtils;
import valnorel.VoipContext;

/**
 * The foreground service that keeps the engine's accounts registered while the app runs. It shows
 * the registration status notification (id 4).
 */
public class PollEventsService extends Service {

    public static final String SERVICE_STOPPED = "PollEventsService.SERVICE_STOPPED";

    private static volatile PollEventsService instance;

    /**
     * Registers again the accounts whose registration failed or dropped, on the engine's wake-up
     * timer (config 1115, milliseconds), so this goes on while the device sleeps.
     */
    private final Runnable registrationRetry = () -> EngineAccountManager.getInstance().refreshAccounts();

    private CallStateChangedReceiver callStateReceiver;
    private CallRecordingReceiver recordingReceiver;

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Polling is wanted while the app is switched on.
     */
    public static boolean isEnabled() {
        return PhoneUtils.isAppRunning();
    }

    /**
     * The running service; null when it is not running.
     */
    public static PollEventsService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(4, NotificationFactory.getInstance().buildStatusNotification());
        }
        // The engine's call events and the recording requests are handled while the service runs.
        callStateReceiver = new CallStateChangedReceiver(this);
        recordingReceiver = new CallRecordingReceiver(this);
        Logger.log("PollEventsService", "started");
        EngineAccountManager.getInstance().refreshAccounts();
        VoipContext.getInstance().getWakeupTimer().schedule(ConfigFactory.getInstance().getInt(1115), registrationRetry);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        VoipContext.getInstance().getWakeupTimer().cancel(registrationRetry);
        callStateReceiver.tearDown();
        recordingReceiver.tearDown();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SERVICE_STOPPED));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
