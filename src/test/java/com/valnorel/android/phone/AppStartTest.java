/*
 * Robolectric tests that check the application built from the manifest has finished its startup,
 * that the engine registers an account saved in the database once the poll service is created, and
 * that engine results reach the app through handler 101, local broadcasts and notifications. Most
 * tests follow the same steps: store an account with storeAccount, install a main-looper handler
 * with listen101, create the poll service, then call waitForState. waitForState sleeps and drains
 * the main looper until the wanted registration state shows up. The handler and waitForState share
 * the field last, so the Account that waitForState returns is whichever one was posted most
 * recently. Other tests drive the wakeup alarms through the shadow alarm manager, switch the
 * service with setServiceEnabled, or fire process lifecycle events.
 */
package com.valnorel.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valnorel.Account;
import valnorel.StoredAccount;
import valnorel.AppDatabase;
import valnorel.AppComponentProvider;
import valnorel.CallTestSupport;
import valnorel.ConfigFactory;
import valnorel.HandlerRegistry;
import valnorel.NotificationFactory;
import valnorel.PhoneUtils;
import valnorel.VoipContext;

/**
 * Issue 3: the Application from the manifest starts, the engine registers a stored account, and
 * engine events reach the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * RuntimeEnvironment.getApplication() returns the application Robolectric built from the
     * manifest, so this cast only succeeds when the manifest names ValnorelApp; JUnit creates a
     * new test instance for each test, so each test reads the field afresh.
     */
    private final ValnorelApp app = (ValnorelApp) RuntimeEnvironment.getApplication();

    @Test
    public void startRunsInitAppThrough() {
        // No test step starts anything here, so these checks pass only if creating the application
        // already ran its whole init path.
        assertTrue(ConfigFactory.getInstance().isLoaded());
        assertNotNull(AppComponentProvider.getInstance().getComponent());
        assertNotNull(app.connectionManager);
        assertNotNull(app.accounts);
        assertNotNull(app.mediaRegistry);
        assertNotNull(app.getSessionManager());
        assertTrue(PhoneUtils.isAppRunning());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel ids checked here must match the ids used when building notifications; the
        // status notification below is expected on the registration channel.
        assertNotNull(manager.getNotificationChannel("registration-channel"));
        assertNotNull(manager.getNotificationChannel("call-log-channel"));
        // No account stored: the poll service starts, and its status notification says so.
        Robolectric.buildService(PollEventsService.class).create();
        // The status notification is built after the service's onCreate has run; with no account
        // stored, its text must be the no-account string.
        Notification status = NotificationFactory.getInstance().buildStatusNotification();
        assertEquals("registration-channel", status.getChannelId());
        assertEquals(app.getString(com.zoiperpremium.android.app.R.string.notification_user_no_account),
                status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void storedAccountRegistersAndReachesHandler101() throws Exception {
        // The database id is kept so it can be compared with the id the engine reports on its
        // Account.
        int accountId = storeAccount("alice", "sip.example.org");
        // The handler is installed before the service is created, so it is already registered when
        // registration starts reporting states.
        List<Account.RegistrationState> states = listen101();

        Robolectric.buildService(PollEventsService.class).create();
        // The returned Account is the last one posted to handler 101, which is the one carrying
        // READY when READY is the latest state.
        Account account = waitForState(states, Account.RegistrationState.READY);

        assertEquals(accountId, account.getAccountId());
        assertTrue(PollEventsService.isRunning());
        assertTrue(app.sessions.getAccount(accountId).isUsable());
        // Handler 101 in the app reposts the status notification (id 4) with the new state.
        shadowOf(Looper.getMainLooper()).idle();
        Notification status = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4);
        assertEquals("alice: ready", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void refusedRegistrationIsReportedWithItsCause() throws Exception {
        // The host contains spaces and cannot be resolved, so the registration is expected to end
        // in FAILED rather than READY.
        storeAccount("bob", "not a host");
        List<Account.RegistrationState> states = listen101();

        Robolectric.buildService(PollEventsService.class).create();
        Account account = waitForState(states, Account.RegistrationState.FAILED);

        // A failed account must carry a cause and must not be usable.
        assertNotNull(account.getLastRegistrationError());
        assertFalse(account.isUsable());
    }

    @Test
    public void failedRegistrationIsRetriedOnTheWakeupAlarm() throws Exception {
        int accountId = storeAccount("erin", "not a host");
        List<Account.RegistrationState> states = listen101();
        Robolectric.buildService(PollEventsService.class).create();
        waitForState(states, Account.RegistrationState.FAILED);

        StoredAccount fixed = AppDatabase.getInstance().getAccountById(accountId);
        fixed.setHost("sip.example.org");
        AppDatabase.getInstance().save(fixed);
        // The FAILED entry is cleared so that waitForState can succeed only on a READY produced by
        // the retry.
        states.clear();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms flagged allow-while-idle are fired, which picks the wakeup alarm out of
            // any other scheduled alarms.
            if (alarm.isAllowWhileIdle()) {
                alarms.fireAlarm(alarm);
            }
        }
        Account account = waitForState(states, Account.RegistrationState.READY);
        assertEquals("sip.example.org", account.getConfig().getHost());
    }

    @Test
    public void wakeupTasksOfTwoIntervalsBothRunWhenTheAlarmsComeLate() {
        List<String> ran = new CopyOnWriteArrayList<>();
        // Intervals are in milliseconds: one task repeats every 30 s and one every 60 s on the
        // same wakeup timer.
        VoipContext.getInstance().getWakeupTimer().schedule(30000, () -> ran.add("30 s"));
        VoipContext.getInstance().getWakeupTimer().schedule(60000, () -> ran.add("60 s"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The first alarm comes 35 s late, past the 60 s task's trigger; the others half a second
        // late, as alarms do.
        for (int late : new int[] {35000, 500, 500, 500, 500, 500}) {
            // peekNextScheduledAlarm gives the earliest alarm still scheduled; if none were left,
            // the next line would fail with a NullPointerException.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // Math.max(0, ...) keeps the idle duration non-negative when the clock has already
            // passed trigger plus lateness. Robolectric's elapsedRealtime advances with the main
            // looper clock, so idling moves time forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0,
                    alarm.getTriggerAtMs() + late - SystemClock.elapsedRealtime())));
            // fireAlarm delivers the alarm's intent, and the idle that follows runs whatever that
            // delivery posts to the main looper.
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test passes once the 60 s task has run three times. ran is a CopyOnWriteArrayList,
        // so the stream can read it while a task adds to it.
        CallTestSupport.waitFor(() -> ran.stream().filter("60 s"::equals).count() == 3);
    }

    @Test
    public void incomingCallBecomesCallStateBroadcast() throws Exception {
        storeAccount("carol", "sip.example.org");
        List<Account.RegistrationState> states = listen101();
        Robolectric.buildService(PollEventsService.class).create();
        Account account = waitForState(states, Account.RegistrationState.READY);

        List<Intent> events = new ArrayList<>();
        // LocalBroadcastManager delivers sendBroadcast calls through a main-looper handler, so the
        // receiver runs only when the loop below idles the looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED"));

        // The engine identifies the account by its user id, not by the database id.
        VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "sip:dave@sip.example.org");
        // The loop waits up to 100 rounds of 20 ms, about 2 s of real time, and stops as soon as
        // one broadcast has arrived.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no broadcast arrived, events.get(0) throws IndexOutOfBoundsException rather than
        // failing an assertion.
        assertEquals(1, events.get(0).getIntExtra("methodId", 0));
        assertEquals(account.getUserId(), events.get(0).getLongExtra("userId", 0));
    }

    @Test
    public void serviceOffAndOnTogglesTheOutgoingCallReceiver() {
        ComponentName receiver = new ComponentName(app, NewOutgoingCallReceiver.class);
        PackageManager packageManager = app.getPackageManager();
        // The receiver starts enabled because the application starts with the service switched on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(receiver));

        // Switching the service off stops the app and disables the receiver in the package
        // manager; switching it on reverses both.
        app.setServiceEnabled(false);
        assertFalse(PhoneUtils.isAppRunning());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(receiver));

        app.setServiceEnabled(true);
        assertTrue(PhoneUtils.isAppRunning());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(receiver));
    }

    @Test
    public void serviceOffAndOnKeepsTheNetworkCallback() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        app.setServiceEnabled(false);
        // Off must remove every network callback, and on must leave exactly one, so switching off
        // and on does not stack callbacks.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        app.setServiceEnabled(true);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void withRunInBackgroundOffTheAppComingToFrontStartsThePollService() {
        // The cast works because ProcessLifecycleOwner's lifecycle is a LifecycleRegistry, which
        // lets the test drive foreground and background events directly.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // These steps put the process in the background, stop any running poll service and clear
        // the recorded service starts, so the next started service can come only from the resume
        // that follows.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        if (PollEventsService.getInstance() != null) {
            // onDestroy is called directly on the running instance instead of through stopService.
            PollEventsService.getInstance().onDestroy();
        }
        shadowOf(app).clearStartedServices();

        // Run in background on (the default): the process lifecycle starts nothing.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        assertNull(shadowOf(app).getNextStartedService());

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // commit writes the preference synchronously, so the next ON_RESUME already sees
        // run-in-background turned off.
        app.getPrefs().edit().putBoolean(app.getString(com.zoiperpremium.android.app.R.string.pref_key_run_in_background), false).commit();
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // If no service had been started, getNextStartedService would return null and this line
        // would throw NullPointerException.
        assertEquals(PollEventsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The name and the username are both set to user, and the id returned by save is passed back
     * to the caller.
     */
    private int storeAccount(String user, String host) {
        StoredAccount account = new StoredAccount();
        account.setName(user);
        account.setUsername(user);
        account.setPassword("secret");
        account.setHost(host);
        return AppDatabase.getInstance().save(account);
    }

    private List<Account.RegistrationState> listen101() {
        List<Account.RegistrationState> states = new ArrayList<>();
        // The handler is bound to the main looper, so messages reach it only when the test drains
        // that looper on the test thread.
        HandlerRegistry.getInstance().register(new HandlerRegistry.Registration(101, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // The state is read when the message is handled, not when it was sent, so a later
                // change to the same Account object is what gets recorded.
                states.add(((Account) msg.obj).getRegistrationState());
                last = (Account) msg.obj;
            }
        }));
        return states;
    }

    /**
     * last is written by the handler and read by waitForState; both run on the test thread,
     * because the main looper is drained there.
     */
    private Account last;

    private Account waitForState(List<Account.RegistrationState> states, Account.RegistrationState state) throws InterruptedException {
        // The loop waits up to 100 rounds of 20 ms, about 2 s. The sleep lets the engine thread
        // work, and idle delivers its messages to handler 101.
        for (int i = 0; i < 100 && !states.contains(state); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure message lists every state seen, which shows where registration stopped.
        assertTrue("state " + state + " in " + states, states.contains(state));
        return last;
    }
}
