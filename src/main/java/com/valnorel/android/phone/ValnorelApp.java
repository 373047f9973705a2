/*
 * Sets up and runs the phone app's process-wide state. The constructor chains an
 * uncaught-exception handler and publishes the static instance. onCreate installs multidex and
 * stops early when required splits are missing. Otherwise it lets Dagger inject, loads the
 * Android-specific config and, when configuration allows, calls initApp, which builds connection,
 * crash-report, account, push, notification and background objects in a fixed order and ends with
 * setServiceEnabled(true). setServiceEnabled starts or stops the call-state listener, Wi-Fi lock,
 * background listening, outgoing-call receiver, network callback and connection manager together.
 */
package com.valnorel.android.phone;

import android.bluetooth.BluetoothAdapter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.play.core.missingsplits.MissingSplitsManager;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valnorel.android.accounts.mwi.MwiReceiver;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.msg.transaction.MessagingNotification;
import com.valnorel.android.ui.ValnorelWidgetProvider;
import com.zoiperpremium.android.app.R;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import valnorel.Account;
import valnorel.StoredAccount;
import valnorel.AccountException;
import valnorel.AccountInfo;
import valnorel.AccountManager;
import valnorel.SessionRegistry;
import valnorel.AppDatabase;
import valnorel.EngineAccountManager;
import valnorel.AccountSession;
import valnorel.AccountWidgetHelper;
import valnorel.AccountsHelper;
import valnorel.ActivityCallback;
import valnorel.Analytics;
import valnorel.AndroidVersion;
import valnorel.AnyLicense;
import valnorel.AppComponent;
import valnorel.AppComponentProvider;
import valnorel.AppConfig;
import valnorel.CallStateHolder;
import valnorel.AppExceptionHandler;
import valnorel.AppInjector;
import valnorel.AppInjectorFactory;
import valnorel.PermissionPolicyProvider;
import valnorel.BackgroundStatistics;
import valnorel.BasicLicense;
import valnorel.CallFeatures;
import valnorel.CallStateListener;
import valnorel.CertAlarmScheduler;
import valnorel.ConfigFactory;
import valnorel.ConfigLoaderType;
import valnorel.ConfigLoaders;
import valnorel.ConnectionManager;
import valnorel.CrashReportsSender;
import valnorel.DebugFlags;
import valnorel.DeviceInfo;
import valnorel.FontUtils;
import valnorel.HandlerRegistry;
import valnorel.AppEventLog;
import valnorel.InvalidPushTokenUtils;
import valnorel.LocalBillingManager;
import valnorel.Logger;
import valnorel.MissedCallNotifier;
import valnorel.NetworkConnection;
import valnorel.StackLogSettings;
import valnorel.PermissionRequester;
import valnorel.PhoneUtils;
import valnorel.PreferenceObserver;
import valnorel.PresenceManager;
import valnorel.PresenceState;
import valnorel.ProLicense;
import valnorel.ProductCache;
import valnorel.PushManager;
import valnorel.PushSettings;
import valnorel.ResourceFactory;
import valnorel.SessionStatus;
import valnorel.SetupHelper;
import valnorel.StartupHook;
import valnorel.ThemeFactory;
import valnorel.ThreadPools;
import valnorel.ToastHelper;
import valnorel.VoipContext;

public class ValnorelApp
    extends DaggerApplication
{
    private final CallStateHolder callStateHolder = new CallStateHolder();
    /**
     * Shared AccountSession singleton; it is also returned as the SessionRegistry and passed into
     * PushManager, so all three are one object.
     */
    public AccountSession sessions = AccountSession.getInstance();
    /**
     * Starts false, and this class only clears it, at the end of each state change in
     * setServiceEnabled.
     */
    public boolean ready = false;
    /**
     * versionName and versionCode are read from the package manager in initApp; if the lookup
     * fails they stay null and 0.
     */
    public String version;
    public String buildFlavor;
    public String buildType;
    public int versionCode;

    /**
     * Created and started in initApp; setServiceEnabled dereferences it, so it must not be called
     * before initApp has run.
     */
    public ConnectionManager connectionManager;
    /**
     * Reported by getDefaultMode whenever no call is in progress; no code here assigns it again.
     */
    private static int defaultMode = AudioManager.MODE_NORMAL;

    /**
     * Static, so it is shared by every caller in the process; only enterInCall and exitInCall
     * change it.
     */
    private static boolean inCall = false;

    /**
     * Assigned in the constructor, so getInstance works as soon as the object exists, before
     * onCreate.
     */
    private static ValnorelApp instance = null;

    /**
     * Created by initNetworkConnection during onCreate; initApp, setServiceEnabled and the network
     * callback all use it, so onCreate must create it first.
     */
    public NetworkConnection networkConnection;
    private PushManager pushManager;

    public EngineAccountManager accounts;
    public AppDatabase mediaRegistry;

    private static PresenceState presenceState;
    private StackLogSettings stackLogSettings;

    /**
     * getPendingIds returns this set itself, so callers share and change one HashSet that has no
     * synchronisation of its own.
     */
    private Set<Long> pendingIds = new HashSet<>();

    private boolean started = false;
    private boolean running;
    /**
     * Tracks whether networkCallback is registered, so repeated enable or disable calls are
     * ignored instead of registering twice or unregistering a callback that is not registered.
     */
    private boolean networkCallbackRegistered = false;

    private boolean callLogEnabled = true;
    private boolean vibrateEnabled = true;

    /**
     * Counts only toward hasAnyLicense; the basic and pro checks ignore it.
     */
    private boolean trialActive = false;

    private boolean remoteLoggingStarted = false;

    SessionStatus.State registrationState = SessionStatus.State.IDLE;

    /**
     * Points at NewOutgoingCallReceiver; built in initApp and switched by setReceiverEnabled when
     * the service starts or stops.
     */
    private ComponentName receiverName;

    private CallStateListener callStateListener;
    /**
     * Static copy of the application context, set in onCreate; getContext returns null before
     * that.
     */
    private static Context applicationContext;

    /**
     * The handler goes in first so that a crash during the rest of startup is still caught.
     */
    public ValnorelApp()
    {
        super();

        installExceptionHandler();
        instance = this;
    }

    /**
     * Injected fields are null until super.onCreate in onCreate has run the Dagger injection.
     */
    @Inject
    public ConfigLoaders configLoaders;

    private long startTime = System.currentTimeMillis();

    @Inject
    public AppConfig configuration;

    @Inject
    public ThreadPools threadPools;

    private AppComponent appComponent;

    private CrashReportsSender crashReportsSender;

    private AppInjector injector;

    public AppInjector getInjector() {
        return injector;
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    /**
     * AppExceptionHandler that wraps whatever default handler existed before and is installed as
     * the process default.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * For handled exceptions: stores their report and hands them to no further handler.
     */
    public Thread.UncaughtExceptionHandler getExceptionHandler() {
        return new AppExceptionHandler(this, null);
    }

    @Override
    public void onCreate()
    {
        // Installed before anything else touches classes that may sit in secondary dex files.
        MultiDex.install(this);

        MissingSplitsManager manager = MissingSplitsManagerFactory.create(this);

        // When required splits are missing the library disables the app; returning here skips
        // injection and all other startup.
        if (manager.disableAppIfMissingRequiredSplits()) {
            return;
        }

        // DaggerApplication injects the @Inject fields here, so configLoaders and configuration
        // can be used only from this point.
        super.onCreate();

        appComponent = AppComponentProvider.getInstance().getComponent();

        applicationContext = getApplicationContext();

        // The Android-specific config is loaded before AppEventLog and the rest of startup read
        // configuration.
        configLoaders.get(ConfigLoaderType.LOCAL_FILE_ANDROID_SPECIFIC_CONFIG_LOADER).load();
        AppEventLog.getInstance().init(getApplicationContext(), configuration);

        // initApp and setServiceEnabled both use networkConnection, so it is created before either
        // can run.
        initNetworkConnection();

        // initApp repeats these two calls after preferences are set up.
        ThemeFactory.getInstance().init(getContext());
        ResourceFactory.getInstance().init(getContext());

        // If this is false, connectionManager, accounts, pushManager and backgroundState stay
        // null, and the methods that use them cannot be called.
        if (configuration.shouldInitApp()) {
            initApp();
        }
    }

    private void installExceptionHandler()
    {
        // The previous default handler is passed in as the next handler, so AppExceptionHandler
        // sits in front of it rather than replacing it; getExceptionHandler instead builds one
        // with no next handler.
        defaultExceptionHandler = new AppExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    @Override
    public AndroidInjector<? extends DaggerApplication> applicationInjector()
    {
        // DaggerApplication calls this when it injects; keeping the result lets getInjector return
        // it later, while getInjector gives null before that.
        injector = AppInjectorFactory.builder().application(this).build();

        return injector;
    }

    public void initNetworkConnection()
    {
        // Creates the connection only once, so repeated calls keep the existing object and its
        // listeners.
        if (networkConnection == null) {
            networkConnection = new NetworkConnection(this);
        }
    }


    /**
     * Returns the same pushManager as getPushManager; the push-token callback reaches it through
     * this name.
     */
    public PushManager getSessionManager()
    {
        return pushManager;
    }

    public AccountSession getSessions()
    {
        return sessions;
    }

    public SharedPreferences getPrefs()
    {
        // Before initApp stores prefs this falls back to the default SharedPreferences, which is
        // the same file setupPreferences returns, so both paths read the same values.
        return prefs == null ? PreferenceManager.getDefaultSharedPreferences(this) : prefs;
    }

    public boolean isRunning()
    {
        return this.running;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public StackLogSettings getStackLogSettings()
    {
        return stackLogSettings;
    }

    public boolean isRemoteLoggingStarted()
    {
        return remoteLoggingStarted;
    }

    public void setRemoteLoggingStarted(boolean started)
    {
        remoteLoggingStarted = started;
    }

    public EngineAccountManager getAccountManager()
    {
        return accounts;
    }

    public SessionRegistry getSessionRegistry()
    {
        return sessions;
    }

    public PushManager getPushManager()
    {
        return pushManager;
    }

    /**
     * 1 with debug output on, 2 with verbose output, else 0.
     */
    public static int getDebugLevel()
    {
        // Verbose is tested first, so 2 wins whenever it is set; verbose on with debug off still
        // gives 2.
        return DebugFlags.isVerbose() ? 2 : DebugFlags.isEnabled() ? 1 : 0;
    }

    public boolean hasBasicLicense() {
        // Each license check builds a fresh license object and reads its state on every call;
        // CallFeatures.isUnlocked makes all three checks true.
        return new BasicLicense().getState().isValid() || CallFeatures.isUnlocked();
    }

    public boolean hasProLicense() {
        return new ProLicense().getState().isValid() || CallFeatures.isUnlocked();
    }

    public boolean hasAnyLicense() {
        AnyLicense state = new AnyLicense();

        // With an active trial and no valid license, hasAnyLicense is true while hasBasicLicense
        // and hasProLicense are false.
        return state.getState().isValid() || trialActive || CallFeatures.isUnlocked();
    }

    /**
     * Switches the app between the running and the stopped state.
     */
    public synchronized void setServiceEnabled(boolean active)
    {
        // Compared against PhoneUtils under the lock, so a repeated request for the current state
        // returns at once instead of taking the Wi-Fi lock twice or switching the receiver again.
        // It needs initApp to have run, since it uses networkConnection, backgroundState,
        // receiverName and connectionManager.
        if (PhoneUtils.isAppRunning() == active) {
            return;
        }
        PhoneUtils.setAppRunning(active);

        // Read back after the set, so the branch follows what PhoneUtils now holds.
        if (PhoneUtils.isAppRunning()) {
            // The call-state listener is posted to the main looper, so it starts on the main
            // thread whatever thread calls this; the other steps run on the caller's thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::startCallStateListener);

            networkConnection.acquireWifiLock();
            backgroundState.startListening();

            setReceiverEnabled(true);
            // initApp registers the callback shortly before its closing call to this method, so on
            // that first start this does nothing, because setNetworkCallbackEnabled ignores a
            // second registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setNetworkCallbackEnabled(true);
            }

            connectionManager.start();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::stopCallStateListener);
            
            networkConnection.releaseWifiLock();
            backgroundState.stopListening();

            setReceiverEnabled(false);
            // The NetworkRequest API exists from Lollipop; the start path registers the callback
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setNetworkCallbackEnabled(false);
            }

            connectionManager.stop();
        }

        // Cleared after either branch, so a state change always leaves ready false.
        ready = false;
    }

    /**
     * Stops the resip log.
     */
    public void stopResipLog()
    {
        VoipContext voipContext = VoipContext.getInstance();
        // An AccountException from VoipContext is dropped, so the call returns normally either
        // way.
        try {
            voipContext.stopResipLog();
        } catch (AccountException e) {
        }
    }

    /**
     * Starts the resip log.
     */
    public void startResipLog()
    {
        VoipContext voipContext = VoipContext.getInstance();
        try {
            voipContext.startResipLog();
        } catch (AccountException e) {
        }
    }

    public void setTrialActive(boolean active)
    {
        trialActive = active;
    }

    public boolean isCallLogEnabled()
    {
        return callLogEnabled;
    }

    public void setCallLogEnabled(boolean enabled)
    {
        callLogEnabled = enabled;
    }

    public boolean isVibrateEnabled()
    {
        return vibrateEnabled;
    }

    public void setVibrateEnabled(boolean enabled)
    {
        vibrateEnabled = enabled;
    }

    public PresenceState getPresenceState()
    {
        return presenceState;
    }

    public Set<Long> getPendingIds()
    {
        return pendingIds;
    }

    public CallStateHolder getCallStateHolder()
    {
        return callStateHolder;
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Initializes the phone components.
     */
    public void initApp()
    {
        // The startup hook, audio logging and first-time setup run only when StartupHook.shouldRun
        // allows; the configuration check below runs on every start.
        final SetupHelper setupHelper = new SetupHelper();
        if (StartupHook.shouldRun(this)) {
            new StartupHook().onContextReady(this);
            if (AndroidVersion.supportsAudioProperties()) {
                logAudioSupport();
            }
            if (!setupHelper.isSetUp(getApplicationContext())) {
                setupHelper.setUp(getApplicationContext());
            }
        }
        if (!setupHelper.isConfigured(getApplicationContext())) {
            setupHelper.configure(getApplicationContext());
        }

        // Channels exist before any component created below can post a notification on Android O
        // and later.
        createNotificationChannels();

        // setServiceEnabled(true) at the end of initApp calls start on this manager again.
        connectionManager = new ConnectionManager(this);
        connectionManager.start();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new ActivityCallback(this);
        }

        buildFlavor = AccountsHelper.getBuildFlavor(this);
        buildType = AccountsHelper.getBuildType(this);

        super.onCreate();

        this.crashReportsSender = new CrashReportsSender();
        // The sender is started and then registered with networkConnection, so it is told of
        // connectivity changes.
        crashReportsSender.start(this);

        networkConnection.addStateListener(crashReportsSender);

        this.actionReceiver = new ActionBroadcastReceiver(getApplicationContext());

        // getStackLogSettings returns null unless config flag 1303 is set.
        if (ConfigFactory.getInstance().getBoolean(1303)) {
            stackLogSettings = new StackLogSettings();
        }

        // With flag 407 set, the sans-serif typeface is replaced by the bundled custom_font.ttf
        // asset.
        if (ConfigFactory.getInstance().getBoolean(407)) {
            FontUtils.overrideFont(this, "SANS_SERIF", "custom_font.ttf");
        }

        mediaRegistry = AppDatabase.getInstance();

        AccountManager.init(this.getContentResolver());

        // Built before setServiceEnabled(true) at the end, which enables this component.
        receiverName = new ComponentName(getPackageName(), NewOutgoingCallReceiver.class.getCanonicalName());

        try {
            // Both values come from the same package lookup; if the package is not found, the
            // message is logged and version and versionCode keep null and 0.
            this.version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            this.versionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Logger.log("ValnorelApp", e.getMessage());
        }

        AccountsHelper.init();

        prefs = setupPreferences();

        // A Handler built without a looper argument binds to the calling thread's looper, the main
        // one when initApp is reached from onCreate, so event 101 is handled there.
        MessageHandler mHandler = new MessageHandler(ValnorelApp.this);
        HandlerRegistry registry = HandlerRegistry.getInstance();
        // 101: user state changed
        registry.register(new HandlerRegistry.Registration(101, mHandler));

        // Registered before accounts and push are built, so network changes reach
        // networkConnection from the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setNetworkCallbackEnabled(true);
        }

        try {
            // Loading the engine can fail in its native library; showNativeLibError ends the
            // process with System.exit, so the code below never runs with accounts null.
            accounts = EngineAccountManager.getInstance();
        } catch (UnsatisfiedLinkError | ExceptionInInitializerError e) {
            showNativeLibError();
        }

        // Needs accounts, so it follows EngineAccountManager.getInstance.
        pushManager = new PushManager(this.getApplicationContext(), accounts, this.sessions, this.getPackageName(), threadPools.getNetworkExecutor());
        // From here on, network state changes are forwarded to the push connection.
        networkConnection.setConnectionListener(pushManager.getConnection());
        // Firebase must be initialised before fetchPushToken asks FirebaseMessaging for a token.
        FirebaseApp.initializeApp(getApplicationContext());
        this.fetchPushToken();

        MissedCallNotifier.init(this);

        // Kept in a static field that getPresenceState returns.
        presenceState = PresenceManager.getState();

        MessagingNotification.init(this);
        // The engine's voicemail reports and the service's stop come through LocalBroadcastManager.
        IntentFilter mwiFilter = new IntentFilter(MwiReceiver.ACTION_RECEIVED_NEW_MESSAGE);
        mwiFilter.addAction(PollEventsService.SERVICE_STOPPED);
        LocalBroadcastManager.getInstance(this).registerReceiver(new MwiReceiver(), mwiFilter);

        // When flag 2603 is off the widget provider component is disabled; this class never
        // enables it again.
        if (!ConfigFactory.getInstance().getBoolean(2603)) {
            setWidgetEnabled(false);
        }

        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Called only for its side effect on these old versions; the returned adapter is
            // dropped.
            BluetoothAdapter.getDefaultAdapter();
        }

        ThemeFactory.getInstance().init(getContext());
        ResourceFactory.getInstance().init(getContext());

        initOptionalFeatures();

        // Analytics runs only when flag 1312 is set and the user's preference is true. The
        // preference defaults to flag 303, so with 1312 on, 303 off and the preference never set,
        // analytics stays off.
        boolean useAnalytics = ConfigFactory.getInstance().getBoolean(1312)  && prefs.getBoolean(getText(R.string.pref_key_use_google_analytics).toString(), ConfigFactory.getInstance().getBoolean(303));
        Analytics.setEnabled(this, useAnalytics);

        if (ConfigFactory.getInstance().getBoolean(2110)) {
            BackgroundStatistics backgroundStatistics = BackgroundStatistics.getInstance();
            // The statistics use VoipContext's wakeup timer and the push manager built above.
            backgroundStatistics.initialize(this, VoipContext.getInstance().getWakeupTimer(), pushManager);
            backgroundStatistics.start();
        }

        if (ConfigFactory.getInstance().getBoolean(410)) {
            new ANRWatchDog().start();
        }

        CertAlarmScheduler.scheduleCertCheck(this);
        InvalidPushTokenUtils.enableInvalidPushTokenPrompt(prefs);

        // The initial run-in-background value comes from the preference, defaulting to flag 1106,
        // and the object then follows preference and process-lifecycle changes. setServiceEnabled
        // below calls its startListening, so it must exist first.
        backgroundState = new BackgroundState(this, accounts, getString(R.string.pref_key_run_in_background),
                prefs.getBoolean(getString(R.string.pref_key_run_in_background), ConfigFactory.getInstance().getBoolean(1106)));
        prefs.registerOnSharedPreferenceChangeListener(backgroundState);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(backgroundState);

        // Starting the app switches it on; the activities then start the poll service.
        setServiceEnabled(true);
    }

    public void enableOptionalFeatures()
    {
        initOptionalFeatures();
    }

    /**
     * The channels of the app's notifications: registration status, missed calls, messages.
     */
    private void createNotificationChannels()
    {
        // Channels are created only on O and later; recreating an existing channel keeps the
        // importance the user set, so calling this on every start leaves their choices in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("registration-channel",
                    getString(R.string.notification_channel_registration), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("call-log-channel",
                    getString(R.string.notification_channel_call_log), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void initOptionalFeatures()
    {
        // Billing purchases and the product cache are refreshed only when flag 2408 is set;
        // enableOptionalFeatures runs the same check again.
        if (ConfigFactory.getInstance().getBoolean(2408)) {
            LocalBillingManager.getInstance(this).queryAllPurchases();
            ProductCache.getInstance().refresh(this);
        }
    }

    private void logAudioSupport()
    {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // Logs whatever the property returns, including null when the device does not report
            // it.
            Logger.log("ValnorelApp", "android.media.property.SUPPORT_AUDIO_SOURCE_UNPROCESSED=" + audioManager.getProperty("android.media.property.SUPPORT_AUDIO_SOURCE_UNPROCESSED"));
        }
    }

    private SharedPreferences prefs;

    private SharedPreferences setupPreferences()
    {
        // setDefaultValues fills only keys that have no stored value, so user choices survive;
        // passing true rereads each XML on every start, so keys added later still get their
        // defaults.
        PreferenceManager.setDefaultValues(this, R.xml.audio_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.advanced_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.connectivity_preference, true);
        PreferenceManager.setDefaultValues(this, R.xml.diagnostic_preference, true);

        // Runs after the defaults and writes unconditionally, so on the matched models it
        // overrides both the XML default and any value the user picked, on every start.
        applyDeviceAudioMode();

        PermissionRequester.request(this, networkConnection);

        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void applyDeviceAudioMode()
    {
        // Only when the device model is known and starts with one of the two prefixes; the mode is
        // stored as a string, so MODE_IN_COMMUNICATION (3) becomes "3".
        if (DeviceInfo.isModelKnown() && (DeviceInfo.getModel().startsWith("SM-G95") || DeviceInfo.getModel().startsWith("SM-G93"))) {
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            prefsEditor.putString(getString(R.string.pref_key_set_audio_mode), String.valueOf(AudioManager.MODE_IN_COMMUNICATION));
            prefsEditor.apply();
        }
    }

    private ActionBroadcastReceiver actionReceiver;
    private PreferenceObserver backgroundState;

    private void showNativeLibError()
    {
        // Toasts need a Looper, so a new thread prepares one and keeps it running to show the
        // message.
        new Thread()
        {
            @Override
            public void run()
            {
                Looper.prepare();
                ToastHelper.show(getApplicationContext(), R.string.cannot_load_wrapper_lib_message);
                Looper.loop();
            }
        }.start();

        try {
            // The calling thread waits 4000 ms so the toast can be seen, then ends the process
            // with status 0; an interrupt only shortens the wait.
            Thread.sleep(4_000);
        } catch (InterruptedException e) {
            // do nothing
        }

        System.exit(0);
    }

    private void setWidgetEnabled(boolean activate)
    {
        int status = activate ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName widgetProvider = new ComponentName(getPackageName(), ValnorelWidgetProvider.class.getCanonicalName());
        PackageManager packageManager = getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        packageManager.setComponentEnabledSetting(widgetProvider, status, PackageManager.DONT_KILL_APP);
    }

    private void fetchPushToken()
    {
        try {
            // The token arrives asynchronously; on failure it stays empty and is still passed on,
            // so setPushToken is called for every completed task.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task-> {
                String token = "";
                if (!task.isSuccessful()) {
                    Logger.log("ValnorelApp", "instanceId completed with Exception " + task.getException());
                } else {
                    token = task.getResult();
                    if (DebugFlags.isEnabled()) Logger.log("ValnorelApp", "token - " + token);
                }
                // Reaches the push manager through getInstance rather than through the enclosing
                // object.
                getInstance().getSessionManager().setPushToken(token);
            });

        } catch (Exception e) {
            // Only exceptions thrown while starting the request land here, and they are logged
            // only when debug output is on.
            if (DebugFlags.isEnabled()) Logger.log("ValnorelApp", "Failed to complete token refresh e=" + e);
        }
    }

    /**
     * Handle receival of USER_STATE_CHANGED event.
     */
    private void onUserStateChanged(Object obj)
    {
        // msg.obj must be an Account or null, since anything else throws ClassCastException here;
        // with null the notification update is skipped, but the registered-or-not event is still
        // reported.
        final Account account = (Account) obj;

        if (DebugFlags.isVerbose() && account != null) {
            Logger.log("ValnorelApp", Logger.format("onUserStateChanged: userId=%s, status=%s", account.getUserId(), account.getStatus()));
        }

        if (account != null) {
            MissedCallNotifier.getInstance().updateRegistrationNotification();
        }

        // Any account count above zero counts as registered.
        if (AccountManager.getInstance().getCount() > 0) {
            AppEventLog.getInstance().onAccountsRegistered();
        } else {
            AppEventLog.getInstance().onNoAccountsRegistered();
        }
    }

    private void startCallStateListener()
    {
        // Where background starts are limited, the listener is left unstarted unless the
        // permission policy allows it; stopCallStateListener then only stops a listener that was
        // created earlier.
        if (AndroidVersion.limitsBackgroundStart()) {
            if (!PermissionPolicyProvider.getInstance().canStartInBackground(this)) {
                return;
            }
        }
        // Created once and reused across start and stop cycles.
        if (callStateListener == null) {
            callStateListener = new CallStateListener(this);
        }
        callStateListener.startListening();
    }

    private void stopCallStateListener()
    {
        if (callStateListener != null) {
            callStateListener.stopListening();
        }
    }

    private void setReceiverEnabled(boolean activate)
    {
        int status = activate ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        PackageManager packageManager = getPackageManager();
        // receiverName is set in initApp, so this needs initApp to have run.
        packageManager.setComponentEnabledSetting(receiverName, status, PackageManager.DONT_KILL_APP);
    }

    /**
     * Forwards both the arrival and the loss of a network to networkConnection, which receives the
     * Network either way.
     */
    class NetworkChangeCallback
        extends ConnectivityManager.NetworkCallback
    {
        private final ConnectivityManager manager;

        public NetworkChangeCallback(ConnectivityManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onAvailable(Network network)
        {
            super.onAvailable(network);
            forwardNetwork(network);
        }

        @Override
        public void onLost(Network network)
        {
            super.onLost(network);
            forwardNetwork(network);
        }

        private void forwardNetwork(Network network)
        {
            // A null network is dropped rather than forwarded.
            if (network != null) {
                ValnorelApp.this.networkConnection.onNetworkChange(network);
            }
        }
    }

    private NetworkChangeCallback networkCallback;

    public void setNetworkCallbackEnabled(boolean activate)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Requests carry NET_CAPABILITY_NOT_VPN by default; removing it lets VPN networks match,
        // and the transports added here widen the request to VPN, Ethernet, cellular or Wi-Fi.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // The callback object is built once and reused, so unregister receives the same instance
        // that was registered.
        if (networkCallback == null) {
            networkCallback = new NetworkChangeCallback(connectivityManager);
        }

        // The flag makes both directions idempotent: enabling twice registers once, and disabling
        // while unregistered does nothing.
        if (activate && !networkCallbackRegistered) {
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            networkCallbackRegistered = true;
        } else if (!activate && networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallbackRegistered = false;
        }
    }

    public static Context getContext()
    {
        return applicationContext;
    }

    public interface ContextCallback
    {
        void onContextReady(Context ctx);
    }

    public static ValnorelApp getInstance()
    {
        return instance;
    }

    public static int getDefaultMode()
    {
        // MODE_IN_CALL while a call is active; otherwise defaultMode, which is MODE_NORMAL as
        // initialised.
        return inCall ? AudioManager.MODE_IN_CALL : defaultMode;
    }

    public static void enterInCall()
    {
        // Each change of the flag is reported to AppEventLog.
        inCall = true;
        AppEventLog.getInstance().onCallStarted();
    }

    public static void exitInCall()
    {
        inCall = false;
        AppEventLog.getInstance().onCallEnded();
    }

    public static boolean isInCall()
    {
        return inCall;
    }

    public void applyProMode()
    {
        // Sets every stored account to the PRO edition and saves each one through mediaRegistry;
        // both accounts and mediaRegistry come from initApp.
        for (StoredAccount account : accounts.getList()) {
            account.setEdition(AccountInfo.Edition.PRO);
            mediaRegistry.save(account);
        }
    }

    public Executor getExecutor()
    {
        return threadPools.getExecutor();
    }

    /**
     * Handler for registry events.
     */
    static class MessageHandler
        extends Handler
    {
        /**
         * Held weakly so that a registered handler does not keep the application object reachable
         * through it.
         */
        private WeakReference<ValnorelApp> appRef;

        public MessageHandler(ValnorelApp app)
        {
            this.appRef = new WeakReference<>(app);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ValnorelApp app = appRef.get();

            if (DebugFlags.isEnabled()) {
                Logger.log("ValnorelApp", "InternalHandler handleMessage msg.what=" + msg.what);
            }

            // Only code 101 is acted on; other codes are logged when debug is on and otherwise
            // ignored.
            switch (msg.what) {
                // user state changed
                case 101:
                    if (DebugFlags.isEnabled()) {
                        Logger.log("ValnorelApp", "Event.USER_STATE_CHANGED msg.obj=" + msg.obj);
                    }
                    app.onUserStateChanged(msg.obj);
                    // Widgets are refreshed after the user-state handling, on the same thread.
                    AccountWidgetHelper.updateAllWidgets(app);
                    break;
            }
        }
    }
}
