/*
 * Bridges a native VoIP engine, reached through the PushController base class, to the Android app.
 * During initialization it gives the base class ports, audio parameters, codecs, certificates and
 * TLS settings, and it then receives the engine's callbacks. Most call, security and network
 * callbacks become Intents that are built inside Runnables queued through post() on a TaskQueue
 * and sent as local broadcasts. Others go straight to CallListeners, ProbeSessions, presence state
 * or VideoManager. The listener map and the probe map each have their own lock, pending message
 * intents are guarded by their map's monitor, and one eagerly created instance is shared through
 * getInstance().
 */
package valnorel;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.context.database.model.NetworkStatisticParcel;
import com.valnorel.android.context.database.model.RemoteNetworkStatisticsDataParcel;
import com.valnorel.android.context.database.model.TLSCertInfoModelParcel;
import com.valnorel.android.msg.transaction.SipMessage;
import com.valnorel.android.msg.transaction.SipMessageReceiver;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.VoipWakeupTimer;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.CertErrorActivity;
import com.zoiperpremium.android.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executor;

public class VoipContext extends PushController
{
    private static final String LOG_TAG = VoipContext.class.getSimpleName();
    /**
     * Appended to the storage base path with no separator added, so that path must supply any
     * trailing slash itself.
     */
    public static final String CACHE_DIR_NAME = "cache";

    /**
     * Compared with equals in onMessageReceived, so the content type must match exactly; a type
     * with parameters such as "text/plain; charset=UTF-8" is dropped.
     */
    private final static String MIME_TEXT_PLAIN = "text/plain";

    /**
     * Means "no value": it is the default of the unset sampling-rate preference and the message id
     * left in place when sendSipMessage fails before the engine returns one.
     */
    private static final int NO_VALUE = -1;
    private static final int DEFAULT_VALUE = 0;

    /**
     * Created eagerly when the class loads. The constructor calls
     * ValnorelApp.getInstance().getApplicationContext(), so the app instance must exist before
     * anything touches VoipContext.
     */
    private static final VoipContext INSTANCE = new VoipContext();
    /**
     * Probe sessions keyed by the id addProbeAccount returned; every read and write, including
     * those from engine probe callbacks, happens under probeLock. LongSparseArray keeps its keys
     * sorted, which getLastProbe relies on.
     */
    private final LongSparseArray<ProbeSession> probeSessions = new LongSparseArray<>();
    private final Object probeLock = new Object();

    /**
     * Guards callListeners; registerCallListener holds it across both the put and activateUser.
     */
    private final Object listenerLock = new Object();
    /**
     * Holds at most one CallListener per user or session id; a later registration for the same id
     * replaces the earlier one.
     */
    private final LongSparseArray<CallListener> callListeners = new LongSparseArray<>();

    /**
     * Takes a wake lock for each runnable passed to CallbackHandler.execute and drops it when
     * runTask finishes that runnable.
     */
    private final WakeLockTracker wakeLock;
    /**
     * Every post() call adds its Runnable here; the constructor builds a TaskQueueWorker over this
     * same queue.
     */
    private final TaskQueue taskQueue;

    /**
     * Executor backed by its own HandlerThread: execute keeps the device awake and queues the
     * runnable as a Message, and handleMessage runs it on that thread. It is the executor handed
     * to VoipWakeupTimer.
     */
    class CallbackHandler extends Handler implements Executor
    {
        CallbackHandler()
        {
            // Each CallbackHandler starts its own HandlerThread, so constructing one also starts a
            // thread that runs until its looper quits.
            super(createExecutorLooper());
        }

        @Override
        public void execute(final Runnable runnable)
        {
            // The wake lock is taken before the message is queued, so the device stays awake
            // between queuing and running; runTask passes the same runnable to release.
            wakeLock.acquire(runnable);
            Message.obtain(this, 0, runnable).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Only messages that carry a Runnable are run; any other message is logged and
            // dropped.
            if (msg.obj instanceof Runnable)
            {
                runTask((Runnable) msg.obj);
            }
            else
            {
                Logger.log(LOG_TAG, "can't handle msg: " + msg);
            }
        }

        /**
         * Any Throwable, Errors included, is caught and logged so that one failing task does not
         * end the shared handler thread. The finally block releases the wake lock taken in execute
         * whether the task succeeds or throws.
         */
        private void runTask(final Runnable runnable)
        {
            try
            {
                runnable.run();
            }
            catch (Throwable t)
            {
                Logger.log(LOG_TAG, "run task: " + runnable + " t=" + t);
            }
            finally
            {
                wakeLock.release(runnable);
            }
        }
    }

    /**
     * Affects only ExternalAudio objects created later: onExternalAudioRequested reads audioMode
     * at the moment it builds one.
     */
    public void setAudioMode(int audioMode)
    {
        this.audioMode = audioMode;
    }

    /**
     * Starts a named HandlerThread and returns its looper; getLooper waits until the thread has
     * created that looper.
     */
    private static Looper createExecutorLooper()
    {
        final HandlerThread thread = new HandlerThread("VoipService.Executor");
        thread.start();
        return thread.getLooper();
    }

    public static VoipContext getInstance()
    {
        return INSTANCE;
    }

    /**
     * Set by the first onExternalAudioRequested, so only one ExternalAudio is created while it
     * stays true.
     */
    protected boolean audioRequested = false;
    private int audioMode = 7;
    /**
     * Certificate errors already reported, keyed by product. onSecureCertError checks this map, so
     * the error activity opens at most once per product for as long as the entry remains.
     */
    private Map<String, CertificateInfo> certErrors = new HashMap<String, CertificateInfo>();
    private Context appContext;
    private ValnorelApp app;
    /**
     * Delivery PendingIntents keyed by engine message id. sendSipMessage stores them and
     * sendSipMessageStatus consumes each one once; both access the map while synchronized on the
     * map itself.
     */
    private Map<Long, PendingIntent> messageIntents = new HashMap<Long, PendingIntent>();
    /**
     * Created lazily by onSipUserHeaderFields, so this field and getUserHeaderFields are null
     * until the first header report arrives.
     */
    private Map<Long, Map<String, String[]>> userHeaderFields;
    /**
     * Read and trimmed by onUserRemoved, which checks it for null first.
     */
    private Map<Long, Map<String, String[]>> callHeaderFields;
    private CallbackHandler callbackHandler;
    /**
     * Cached together with the context it was built for; getWakeupTimer rebuilds it whenever the
     * application context changes.
     */
    private VoipWakeupTimer wakeupTimer;
    private Context wakeupTimerContext;
    /**
     * The poller from the most recent startDebugLog; stopDebugLog stops only this one.
     */
    private LogFilePoller debugLogPoller;
    /**
     * Every id returned by allocateUniqueId. Nothing in this class removes entries, so each id is
     * handed out at most once per instance.
     */
    private Set<Integer> allocatedIds;

    /**
     * Order matters here. The handler thread starts first, then the shared user registry is
     * emptied, and appContext must be set before the wake lock tracker because PowerManager is
     * obtained from it.
     */
    private VoipContext()
    {
        allocatedIds = new HashSet<Integer>();
        callbackHandler = new CallbackHandler();
        app = ValnorelApp.getInstance();
        userRegistry = UserRegistry.getInstance();
        // Removes any users left in the shared registry, so the instance starts with no known
        // users.
        userRegistry.clear();
        appContext = ValnorelApp.getInstance().getApplicationContext();

        wakeLock = new WakeLockTracker((PowerManager) appContext.
                getSystemService(Context.POWER_SERVICE));
        taskQueue = new TaskQueue();
        // The worker is built over the same queue that post() fills; this class does not keep a
        // reference to it.
        new TaskQueueWorker(taskQueue);
    }

    /**
     * Returns without logging when the permission policy denies stack logging. Otherwise it
     * enables stack-type logging at the configured path and level with a fixed size argument.
     * AccountException from enableLogging propagates to the caller.
     */
    public void startStackLogIfAllowed() throws AccountException
    {
        final StackLogSettings stackLogSettings = app.getStackLogSettings();
        final PermissionPolicyProvider policyProvider = PermissionPolicyProvider.getInstance();
        if (!policyProvider.isStackLogAllowed(appContext))
        {
            return;
        }
        enableLogging(stackLogSettings.getStackLogPath(), stackLogSettings.getStackLogLevel(), LogType.E_LOG_STACK,
                3145728L);
    }

    public VoipWakeupTimer getWakeupTimer()
    {
        // The timer's alarms go to the running application; a new application instance (each
        // Robolectric test has one) gets its own timer.
        if (wakeupTimer == null || wakeupTimerContext != ValnorelApp.getContext())
        {
            wakeupTimerContext = ValnorelApp.getContext();
            wakeupTimer = new VoipWakeupTimer(wakeupTimerContext, callbackHandler);
        }
        return wakeupTimer;
    }

    /**
     * Runs setup in a fixed order: dump path before the base configuration, then audio parameters
     * and processing flags, system certificates before stored ones, TLS, the cache path and
     * finally speaker gain. Each preference falls back to its ConfigFactory default when the user
     * has not set it.
     */
    @Override
    public void initDefaultConfiguration() throws AccountException, ConfigurationException
    {
        Logger.log(LOG_TAG, "initDefaultConfiguration");

        final SharedPreferences preferences = app.getPrefs();
        final Context context = app.getApplicationContext();
        final StoragePaths paths = StoragePathsKt.getStoragePaths();

        setDumpPath(paths.getDumpPath());
        super.initDefaultConfiguration();
        setAudioParameters(ExternalAudio.getSampleRate(),
                ExternalAudio.getFramesPerBuffer());
        // System CAs are added before the user's trusted certificates are loaded. addCertificates
        // falls back to the bundled CA file when the system store yields none.
        addCertificates();
        loadTrustedCertificates();
        // Echo cancellation, gain control and noise suppression each read a boolean preference
        // with a ConfigFactory default; applyAudioSettings then applies all of them together.
        setEchoCancellation(preferences.getBoolean(context.getText(
                R.string.pref_key_echo_cancellation).toString(),
                ConfigFactory.getInstance().getBoolean(503)));

        setAutomaticGainControl(preferences.getBoolean(context.getText(
                R.string.pref_key_automatic_gain_control).toString(),
                ConfigFactory.getInstance().getBoolean(504)));
        setNoiseSuppression(preferences.getBoolean(context.getText(
                R.string.pref_key_noise_suppression).toString(),
                ConfigFactory.getInstance().getBoolean(505)));
        setVerboseErrorReports(ConfigFactory.getInstance().getBoolean(1309));
        applyAudioSettings();

        boolean useOnlyStrongCiphers = preferences.getBoolean(
                context.getText(R.string.pref_key_security_use_only_strong_ciphers).toString(),
                ConfigFactory.getInstance().getBoolean(312));

        String secureSuite = preferences.getString(
                context.getText(R.string.pref_key_security_protocol_suite).toString(),
                ConfigFactory.getInstance().getString(313));

        Logger.log(LOG_TAG,
                "initDefaultConfiguration - sipInitTls \n"
                        + "useOnlyStrongCiphers=" + String.valueOf(useOnlyStrongCiphers)
                        + "\nsecureSuite=" + secureSuite);

        // TLS setup is tried twice. A second AccountException is reported through ErrorReporter
        // and swallowed, so initialization goes on to the cache path and speaker gain even when
        // TLS setup failed.
        try
        {
            initTls(useOnlyStrongCiphers, secureSuite);
        }
        catch (AccountException e)
        {
            Logger.log(LOG_TAG, "initDefaultConfiguration - Reset the port because of failure to initialize");
            try
            {
                // Try once more.
                initTls(useOnlyStrongCiphers, secureSuite);
            }
            catch (AccountException e2)
            {
                ErrorReporter.report(ValnorelApp.getInstance(), "sipInitTls");
            }
        }

        super.setCachePath(paths.getBasePath() + CACHE_DIR_NAME);
        
    	// A stored gain equal to the configured default turns speaker gain off; any other value
    	// turns it on and applies that value. With no stored preference the default is read back,
    	// so gain stays disabled.
    	int speakerGain = preferences.getInt("speaker_g\u0430in",
                ConfigFactory.getInstance().
                        getInteger(507));
    	
    	if (speakerGain == ConfigFactory.getInstance().
                getInteger(507).intValue())
        {
            setSpeakerGainEnabled(false);
        }
        else
        {
            setSpeakerGainEnabled(true);
            setSpeakerGain(speakerGain);
        }
    	
    	SettingsNavigator.markNavigationChanged();
    }

    /**
     * Passes null for the three remaining initSipTls arguments; secureSuite must name a
     * TlsProtocolSuite value.
     */
    private void initTls(boolean useOnlyStrongCiphers, String secureSuite) throws AccountException
    {
        initSipTls(useOnlyStrongCiphers,
                TlsProtocolSuite.valueOf(secureSuite),
                null,
                null,
                null);
    }

    /**
     * Adds codecs in the order the database returns them, keeping only entries that are both
     * active and supported, and then appends the telephone-event codec last in every case. Each
     * CodecItem is cast to CodecConfig.Entry, so the database must return that type.
     */
    @Override
    public void initCodecs() throws AccountException
    {
        Logger.log(LOG_TAG, "initCodecs");
        List<CodecItem> allAvailableCodecs = AppDatabase.getInstance().getCodecs();
        for (int i = 0, length = allAvailableCodecs.size(); i < length; i++)
        {
            CodecItem codec = allAvailableCodecs.get(i);

            CodecConfig.Entry codecItem = (CodecConfig.Entry) codec;
            if (codecItem.isActive && codecItem.isSupported)
            {
                addCodec(AudioCodec.fromId(codecItem.codecId));
            }
        }
        addCodec(AudioCodec.CODEC_TEL_EVENT);
    }

    @Override
    public boolean isAutoAnswerEnabled()
    {
        return ConfigFactory.getInstance().getBoolean(2103);
    }

    /**
     * The registered listener for userId receives onCallEnded whatever the progress value is; with
     * no listener the event is dropped.
     */
    @Override
    public void onCallProgress(long userId, String arg1, int arg2, int progress)
    {
        final CallListener listener = getCallListener(userId);
        if (listener != null)
        {
            listener.onCallEnded(userId);
        }
    }

    /**
     * Header fields are dropped only when video is enabled. EngineAccountManager is told even when no
     * listener is registered.
     */
    @Override
    public void onUserRemoved(long userId)
    {
        if (isVideoEnabled())
        {
            if (userHeaderFields != null)
            {
                userHeaderFields.remove(userId);
            }

            if (callHeaderFields != null)
            {
                callHeaderFields.remove(userId);
            }
        }

        final CallListener listener = getCallListener(userId);
        if (listener != null)
        {
            listener.onUserRemoved(userId);
        }

        EngineAccountManager.getInstance().onUserRemoved(userId);
    }

    /**
     * The listener and EngineAccountManager are notified only if the error lookup succeeds.
     * SettingsNavigator.onCallFailed runs in every case because it sits outside the try.
     */
    @Override
    public void onCallFailed(long userId, int reason, int status)
    {
        try
        {
            // Both branches can throw AccountException through getErrorInfo. The descriptive
            // branch takes the message and both codes from the lookup. The other branch uses the
            // database description and the raw status, but still looks up the layer code.
            final boolean returnErrorDescriptions = ConfigFactory.getInstance()
                    .getBoolean(1309);
            ErrorCause cause = new ErrorCause();
            if (returnErrorDescriptions)
            {
                ErrorInfo info = getErrorInfo(status);
                cause.setMessage(info.getMessage());
                cause.setErrorCode(info.errorCode);
                cause.setLayerCode(info.layerCode);
            }
            else
            {
                cause.setMessage(AppDatabase.getInstance().getErrorDescription(status));
                cause.setErrorCode(status);
                cause.setLayerCode(getErrorInfo(status).layerCode);
            }
            final CallListener listener = getCallListener(userId);
            if (listener != null)
            {
                listener.onCallErrorReported(userId, cause);
            }

            EngineAccountManager.getInstance().onUserRemoved(userId);
        }
        catch (AccountException ex)
        {
            PhoneUtils.handleException(LOG_TAG, ex);
        }
        SettingsNavigator.onCallFailed(appContext);  
    }

    /**
     * Builds an ErrorCause for the probe callbacks. A failed lookup returns an empty cause rather
     * than null, and unlike onCallFailed this method does not set a layer code.
     */
    private ErrorCause createErrorMessage(int status)
    {
        ErrorInfo info = null;
        try
        {
            info = getErrorInfo(status);
        }
        catch (AccountException ex)
        {
        }

        ErrorCause cause = new ErrorCause();
        if (info != null)
        {
            cause.setMessage(info.getMessage());
            cause.setErrorCode(info.errorCode);
        }
        return cause;
    }

    /**
     * Only status is forwarded to the listener; reason is not passed on.
     */
    @Override
    public void onCallStatusChanged(long userId, int reason, int status)
    {
        final CallListener listener = getCallListener(userId);
        if (listener != null)
        {
            listener.onCallStatusUpdated(userId, status);
        }
    }

    /**
     * Logs first, independent of the feature check, and broadcasts locally only when MWI is
     * enabled. HAS_MSG_EXTRA is a boolean: messagesWaiting 3 gives true, while 0 or any negative
     * value gives false.
     */
    @Override
    public void onMessagesWaiting(long userId,
            int messagesWaiting,
            int newMessageCount,
            int previousMessageCount,
            int newUrgentMessageCount,
            int previousUrgentMessageCount,
            String filename)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG,
                    "onMessagesWaiting userId, userId = " + userId +
                            ", hasMsg = " + messagesWaiting +
                            ", newMsg = " + newMessageCount +
                            ", oldMsg = " + previousMessageCount +
                            ", newUrgentMsg = " + newUrgentMessageCount +
                            ", oldUrgentMsg = " + previousUrgentMessageCount +
                            ", mailbox = " + filename);
        }

        if (!CallFeatures.isMwiEnabled())
        {
            return;
        }

        final Intent intent = new
                Intent("com.valnorel.android.accounts.mwi.RECEIVED_NEW_MESSAGE");
        intent.putExtra("USER_ID_EXTRA", userId);
        intent.putExtra("HAS_MSG_EXTRA", messagesWaiting > 0);
        intent.putExtra("NEW_MSG_EXTRA",
                newMessageCount);
        intent.putExtra("OLD_MSG_EXTRA",
                previousMessageCount);
        intent.putExtra("NEW_URG_MSG_EXTRA",
                newUrgentMessageCount);
        intent.putExtra("OLD_URG_MSG_EXTRA",
                previousUrgentMessageCount);
        intent.putExtra("MAILBOX_EXTRA", filename);

        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    /**
     * As in the other event callbacks, the Intent is built and broadcast inside a posted Runnable.
     * methodId tells receivers which event shares the CALL_STATE_CHANGED action, and callId is
     * sent as a decimal string.
     */
    @Override
    public void onCallRinging(final long userId, final long callId,
            final String caller)
    {
        post(new Runnable()
        {
            @Override public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 1);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("peer",
                        caller);
                eventIntent.putExtra("userId", userId);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Only destination and source reach the broadcast, as peer and peer_number; callerId, contact
     * and account are not used.
     */
    @Override
    public void onCallOutgoing(final long userId, final long callId, final String destination,
            final String source, final String callerId, final String contact, final int account)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 2);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("peer",
                        destination);
                eventIntent.putExtra("userId", userId);
                eventIntent.putExtra("peer_number",
                        source);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * The start and finish stack logs bracket only the queuing of the broadcast, so the broadcast
     * may run after "finish" is logged. If the first logToStack throws, nothing is posted and the
     * failure goes to Log.e.
     */
    @Override
    public void onCallAccepted(final long callId, final AudioCodec audioCodec, CallDirection direction)
    {
        try
        {
            String callAcceptedLog = "onCallAccepted callId=" + callId +
                    "\naudioCodec=" + audioCodec +
                    "\ncallDirection=" + direction;
            String startLog = callAcceptedLog + " start";
            logToStack(startLog);

            Logger.log(LOG_TAG, startLog);

            post(new Runnable()
            {
                @Override
                public void run()
                {
                    final Intent eventIntent = new
                            Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                    eventIntent.putExtra("methodId", 6);
                    eventIntent.putExtra("callId",
                            String.valueOf(callId));
                    eventIntent.putExtra("audio_codec",
                            audioCodec);
                    sendCallbackBroadcast(eventIntent);
                }
            });

            String finishLog = callAcceptedLog + " finish";
            logToStack(finishLog);

            Logger.log(LOG_TAG, finishLog);
        }
        catch (AccountException ex)
        {
            Log.e(LOG_TAG, "onCallAccepted - logging failed", ex);
        }
    }

    /**
     * Carries the same extras as onCallCodecChanged under a different methodId, so receivers tell
     * a connect from a later codec switch by that id alone.
     */
    @Override
    public void onCallConnected(final long callId, final AudioCodec audioCodec)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 7);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("audio_codec",
                        audioCodec);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public void onCallCodecChanged(final long callId,
            final AudioCodec audioCodec)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 24);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("audio_codec",
                        audioCodec);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public void onCallHeld(final long callId)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 3);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * When the error lookup fails, the cause and q931code extras are left out but the broadcast
     * still goes out, so receivers must handle their absence.
     */
    @Override
    public void onCallRejected(final long callId, final int status)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 8);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                try
                {
                    ErrorInfo info = getErrorInfo(status);
                    eventIntent.putExtra("cause",
                            info.cause);
                    eventIntent.putExtra("q931code", info.q931Code);
                }
                catch (AccountException e)
                {
                }
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Held, resumed and unheld are separate events with methodIds 3, 4 and 5; each carries only
     * callId.
     */
    @Override
    public void onCallResumed(final long callId)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 4);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public void onCallUnheld(final long callId)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 5);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Sends the fullest error detail of the call events: cause, q931code and layerCode, all three
     * left out together if getErrorInfo throws.
     */
    @Override
    public void onCallLayerError(final long callId, final int status)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 9);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                try
                {
                    ErrorInfo info = getErrorInfo(status);
                    eventIntent.putExtra("cause",
                            info.cause);
                    eventIntent.putExtra("q931code", info.q931Code);
                    eventIntent.putExtra("layerCode",
                            info.layerCode);
                }
                catch (AccountException e)
                {
                }
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * sipCode goes out as transfer_number; customSipCode is not used.
     */
    @Override
    public void onCallTransferRequested(final long callId,
            final String name, final String sipCode, final String customSipCode)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 13);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("transfer_name", name);
                eventIntent.putExtra("transfer_number",
                        sipCode);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public void onCallTransferred(final long callId)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 14);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Adds only the cause from the error lookup, with no q931 or layer code.
     */
    @Override
    public void onCallRedirectFailed(final long callId, final int status)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 15);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                try
                {
                    ErrorInfo info = getErrorInfo(status);
                    eventIntent.putExtra("cause",
                            info.cause);
                }
                catch (AccountException e)
                {
                }
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Only logged; the DtmfInfo is not read.
     */
    @Override
    public void onCallDtmfInfo(long callId, DtmfInfo dtmfInfo)
    {
        Logger.log(LOG_TAG, "onCallRecvDTMF callId=" + callId);
    }

    /**
     * Looks up the call by its id as a string and asks that call's account DTMF controller to
     * send. The received digit itself is not passed on, and a failed send is only logged.
     */
    @Override
    public void onCallRecvDTMF(long callId, int digit)
    {
        Logger.log(LOG_TAG, "onCallRecvDTMF callId=" + callId);
        CallSession call = CallManager.getInstance().getCall(String.valueOf(callId));
        Account account = call.getAccount();
        try
        {
            account.getDtmfController().sendDtmf();
        }
        catch (AccountException e)
        {
            Logger.log(LOG_TAG, "Failed to send DTMF");
        }
    }

    @Override
    public void onCallAudioCodec(long callId, AudioCodec audioCodecInfo)
    {
        Logger.log(LOG_TAG, "audioCodec: " +
                audioCodecInfo.toString());
    }

    /**
     * Unlike onCallFailed, this path only broadcasts methodId 10 with a cause; it touches no
     * listener or account state.
     */
    @Override
    public void onCallFailedWithCause(long callId, int status)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 10);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                try
                {
                    ErrorInfo info = getErrorInfo(status);
                    eventIntent.putExtra("cause",
                            info.cause);
                }
                catch (AccountException e)
                {
                }
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * The callId is logged before the feature check. The broadcast is queued only when
     * call-starting events are enabled, with arg2 as peer and destination as peer_number.
     */
    @Override
    public void onCallStarting(long callId, String arg2, String destination, String followMeEnabled,
            String alreadyInCall)
    {
        Logger.log(LOG_TAG, "callId=" + callId);

        if (!CallFeatures.isCallStartingEventEnabled())
        {
            return;
        }

        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 26);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("peer",
                        arg2);
                eventIntent.putExtra("peer_number",
                        destination);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public void onCallRecvURL(long callId, String url)
    {
        Logger.log(LOG_TAG, " - onCallRecvURL");
    }

    @Override
    public void onCallRecvText(long callId, String text)
    {
        Logger.log(LOG_TAG, " - onCallRecvText");
    }

    /**
     * Only logged; none of the redirect details are forwarded.
     */
    @Override
    public void onCallRedirected(long callId, String arg2, String cause, String from)
    {
        Logger.log(LOG_TAG, " - onCallRedirected");
    }

    /**
     * Receivers get origCallId as oldCallId and targetCallId as newCallId; the newCallId parameter
     * and arg5 are not put in the Intent.
     */
    @Override
    public void onCallReplaced(final int newCallId, final long origCallId,
            final long targetCallId, final String arg3, final String arg4, final String arg5)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 16);
                eventIntent.putExtra("oldCallId",
                        String.valueOf(origCallId));
                eventIntent.putExtra("newCallId",
                        String.valueOf(targetCallId));
                eventIntent.putExtra("peer",
                        arg3);
                eventIntent.putExtra("peer_number",
                        arg4);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Creates one ExternalAudio for the first request, using the current audioMode; later requests
     * are ignored while audioRequested is true.
     */
    @Override
    public void onExternalAudioRequested()
    {
        Logger.log(LOG_TAG, " - onExternalAudioRequested");

        if (!audioRequested)
        {
            audioRequested = true;
            new ExternalAudio(this, audioMode);
        }
    }

    /**
     * Unlike ringing and outgoing events, which put userId as a long, this event sends userId as a
     * string, so receivers must read it with getStringExtra here. The uri goes out as peer.
     */
    @Override
    public void onUserStatusChanged(final long userId, final String uri, final int status)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 25);
                eventIntent.putExtra("userId",
                        String.valueOf(userId));
                eventIntent.putExtra("peer", uri);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Broadcasts in-process through LocalBroadcastManager, so only receivers registered with it in
     * this app see these events.
     */
    protected void sendCallbackBroadcast(Intent intent)
    {
        final LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(appContext);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts on the currently active call, not on arg0; with no active call nothing happens.
     */
    @Override
    public void onDtmfSentFromCurrentCall(long arg0)
    {
        final CallSession call = CallManager.getInstance().getActiveCall();
        if (call != null)
        {
            final Account account = call.getAccount();
            try
            {
                account.getDtmfController().sendDtmf();
            }
            catch (AccountException ex)
            {
                Logger.log(LOG_TAG, "Failed to send DTMF e=" + ex);
            }
        }
    }

    /**
     * Passes reason, sipCode and peerSessionId to the certificate checker and then refreshes TLS
     * settings; a refresh failure is only logged. The remaining parameters are unused.
     */
    @Override
    public void onCallLogged(CertStatus reason, String sipCode, String peerSessionId, String destination,
            String callId, String requestMethod, String requestUri)
    {
        CertManagerHolder.getCertChecker().notifyRemoteStateChanged(reason, sipCode, peerSessionId);

        try
        {
            refreshTlsSettings();
        }
        catch (AccountException e)
        {
            Logger.log(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The callbacks from here through onContactLinked have empty bodies, so these engine events
     * are accepted and dropped.
     */
    @Override
    public void onAccountRegistered(long arg0)
    {
    }

    @Override
    public void onAccountInfo(long accountId, AccountInfo accountInfo)
    {
    }

    @Override
    public void onRegistrationInfo(long unixTime, String domain, String username, String send)
    {
    }

    @Override
    public void onRegistrationCleared(long unixTime)
    {
    }

    @Override
    public void onIdle(long peerSessionId)
    {
    }

    @Override
    public void onKeepAlive(long unixTime, int state)
    {
    }

    @Override
    public void onPresenceChanged(long peerSessionId, PresenceState type)
    {
    }

    @Override
    public void onChatMessage(long sessionId, long code, String error, int origin)
    {
    }

    @Override
    public void onBuddyStatus(long unixTime, long code, String error, String a, boolean domain,
            String toUri, String fromUri)
    {
    }

    @Override
    public void onContactLinked(long arg0, long arg1)
    {
    }

    /**
     * Reports status 0 with no error code to the delivery intent stored for messageId.
     */
    @Override
    public void onMessageSent(long userId, long contactId, long messageId, int contentLength, byte[] body)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, " - onMessageSent " +
                    contactId + " " + messageId);
        }

        sendSipMessageStatus(messageId,
                0, 0);
    }

    /**
     * Reports status 64 with releaseCause as the error code; sendSipMessageStatus adds an error
     * message only when releaseCause is positive and its lookup succeeds.
     */
    @Override
    public void onMessageFailed(
            long userId,
            long contactId,
            long messageId,
            int contentLength,
            byte[] body,
            int releaseCause)
    {
        Logger.log(LOG_TAG, " - onMessageFailed");
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "userId=" + userId +
                    " contactId=" + contactId +
                    " messageId=" + messageId + " contentLength=" +
                    contentLength + " body=" + body + " releaseCause=" + releaseCause);
        }

        sendSipMessageStatus(messageId, 64,
                releaseCause);
    }

    /**
     * Drops the message when SIP messaging is off or the content type is not exactly text/plain.
     * Otherwise it converts the body to a string and sends an explicit broadcast to
     * SipMessageReceiver through the app, not through LocalBroadcastManager.
     */
    @Override
    public void onMessageReceived(long userId,
            long contactId, String contactPhone, String contactName, String contentType, int contentLength,
            byte[] body)
    {
        Logger.log(LOG_TAG, " - onMessageReceived");
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "userId=" + userId +
                    " contactId=" + contactId + " contactPhone=" + contactPhone +
                    " contactName=" + contactName + " contentType=" +
                    contentType + " contentLength=" + contentLength + " body=" +
                    body);
        }

        if (!CallFeatures.isSipMessagingEnabled())
        {
            return;
        }

        if (!contentType.equals(MIME_TEXT_PLAIN))
        {
            // Only plain text messages are handled.
            return;
        }

        final Intent msgIntent = new
                Intent("com.valnorel.android.msg.transaction.SIP_MESSAGE_RECEIVED", null,
                app, SipMessageReceiver.class);
        SipMessage message = new SipMessage();
        message.userId = userId;
        message.contactId = contactId;
        message.contactPhone = contactPhone;
        message.contactName = contactName;
        message.body = StringUtils.fromBytes(body);
        msgIntent.putExtra("message", message);
        app.sendBroadcast(msgIntent);
    }

    /**
     * The userId argument is sent under the callId key, as in onCallNetworkStatistics, but with
     * its own action.
     */
    @Override
    public void onCallNetworkQuality(final long userId,
            final ChannelType channel, final NetworkQualityLevel networkQuality)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_QUALITY_LEVEL_CHANGED");
                eventIntent.putExtra("methodId", 19);
                eventIntent.putExtra("callId",
                        String.valueOf(userId));
                eventIntent.putExtra("callChannel",
                        channel);
                eventIntent.putExtra("networkQualityLevel",
                        networkQuality);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Every counter is copied unchanged into a NetworkStatisticParcel inside the runnable, and the
     * parcel travels under networkStatisticsData.
     */
    @Override
    public void onCallNetworkStatistics(final long userId, final ChannelType channel,
            final long bytesSent, final long bytesReceived, final long packetsSent,
            final long packetsReceived, final long packetsLost, final long avgJitter,
            final long maxJitter, final long minJitter, final long roundTripTime,
            final long packetsDiscarded, final int outOfOrder, final int silencePayload)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final NetworkStatisticParcel parcelableData =
                        new NetworkStatisticParcel();
                parcelableData.setBytesSent(bytesSent);
                parcelableData.setBytesReceived(bytesReceived);
                parcelableData.setPacketsSent(packetsSent);
                parcelableData.setPacketsReceived(packetsReceived);
                parcelableData.setPacketsLost(packetsLost);
                parcelableData.setAverageJitter(avgJitter);
                parcelableData.setMaxJitter(maxJitter);
                parcelableData.setMinJitter(minJitter);
                parcelableData.setRoundTripTime(roundTripTime);
                parcelableData.setPacketsDiscarded(packetsDiscarded);
                parcelableData.setOutOfOrder(outOfOrder);
                parcelableData.setSilencePayload(silencePayload);

                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_STATISTICS_CHANGED");
                eventIntent.putExtra("methodId", 18);
                eventIntent.putExtra("callId",
                        String.valueOf(userId));
                eventIntent.putExtra("callChannel",
                        channel);
                eventIntent.putExtra("networkStatisticsData",
                        parcelableData);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Only logged; call header fields are not stored here.
     */
    @Override
    public void onSipCallHeaderFields(long callId, Map<String, String[]> headerFields)
    {
        Logger.log(LOG_TAG, " - onSipCallHeaderFields  callId:" + callId);

        Logger.log(LOG_TAG, " - onSipCallHeaderFields  callId:" + callId + " headerFields:" + headerFields.toString());
    }

    /**
     * Keeps the latest map per userId, replacing any earlier one, and stores the map object as
     * passed. onUserRemoved drops these entries only while video is enabled.
     */
    @Override
    public void onSipUserHeaderFields(long userId, Map<String, String[]> headerFields)
    {
        Logger.log(LOG_TAG, " - onSipUserHeaderFields  userId:" + userId);

        Logger.log(LOG_TAG, " - onSipUserHeaderFields  userId:" + userId + " headerFields:" + headerFields.toString());

        if (userHeaderFields == null)
        {
            userHeaderFields = new HashMap<Long, Map<String, String[]>>();
        }

        userHeaderFields.put(userId, headerFields);
    }

    @Override
    public boolean isVideoEnabled()
    {
        return ConfigFactory.getInstance().getBoolean(2104);
    }

    /**
     * Ids are logged as eight-digit hex. The event reaches VideoManager only when video is
     * supported, whatever the logging flag says.
     */
    @Override
    public void onVideoStarted(long userId, long pThreadId, int codec)
    {
        if (DebugFlags.isVideoLoggingEnabled())
        {
            Logger.log(LOG_TAG, "onVideoStarted: callId:" + String.format("%08x", userId));
            Logger.log(LOG_TAG, "onVideoStarted: pThreadId:" + String.format("%08x", pThreadId));
            Logger.log(LOG_TAG, "onVideoStarted: codec:" + codec);
        }

        if (CallFeatures.isVideoSupported())
        {
            VideoManager.getInstance().onVideoStarted(userId, pThreadId, codec);
        }
    }

    @Override
    public void onVideoStopped(long userId, long pThreadId)
    {
        if (DebugFlags.isVideoLoggingEnabled())
        {
            Logger.log(LOG_TAG, "onVideoStopped: callId:" + String.format("%08x", userId));
            Logger.log(LOG_TAG, "onVideoStopped: pThreadId:" + String.format("%08x", pThreadId));
        }

        if (CallFeatures.isVideoSupported())
        {
            VideoManager.getInstance().onVideoStopped(userId, pThreadId);
        }
    }

    @Override
    public void onVideoFormatSelected(long userId, int dir, int width, int height, float fps)
    {
        if (DebugFlags.isVideoLoggingEnabled())
        {
            Logger.log(LOG_TAG, "onVideoFormatSelected: callId:" + userId);
            Logger.log(LOG_TAG, "onVideoFormatSelected: dir:" + dir);
            Logger.log(LOG_TAG, "onVideoFormatSelected: width:" + width);
            Logger.log(LOG_TAG, "onVideoFormatSelected: height:" + height);
            Logger.log(LOG_TAG, "onVideoFormatSelected: fps:" + fps);
        }

        if (CallFeatures.isVideoSupported())
        {
            VideoManager.getInstance().onVideoFormatSelected(userId, dir, width, height, fps);
        }
    }

    @Override
    public void onCallVideoStatusChanged(final long callId)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 17);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Handles the error in steps. A zero mask is ignored, and errors CallUtils handles for this
     * product are passed to it. Otherwise the highest-id probe is paused, and the report stops if
     * the product already has an entry or if the certificate, decoded as UTF-8, equals a stored
     * trusted certificate. Only a new, untrusted error builds a CertificateInfo, opens
     * CertErrorActivity unless dialogs are suppressed, and is recorded.
     */
    @Override
    public void onSecureCertError(int errorMask, String errorCode, String peerSessionId, String origin,
            String groupName, String product, String subject, byte[] cert)
    {
        Logger.log(LOG_TAG, Logger.format(
                "onSecureCertError errorMask=%d", errorMask));

        if (errorMask == 0)
        {
            return;
        }

        if (CallUtils.isCertErrorHandled(product, errorCode))
        {
            CallUtils.handleCertError(this, product, AppDatabase.getInstance(), cert);
            return;
        }

        // The probe is paused before the duplicate and trust checks, so it stays paused even when
        // the report then returns early.
        synchronized (probeLock)
        {
            ProbeSession lastProbe = getLastProbe();

            if (lastProbe != null)
            {
                lastProbe.pause();
            }
        }

        List<TrustedCertificate> certInfo = AppDatabase.getInstance().getTrustedCertificates();

        if (certErrors.containsKey(product))
        {
            return;
        }

        // Trusted certificates are compared as strings: a certificate matches only when its bytes
        // decode to exactly the stored content.
        for (int i = 0; i < certInfo.size(); i++)
        {
            try
            {
                if ((new String(cert, "UTF-8")).equals(certInfo.get(i).getContent()))
                {
                    return;
                }
            }
            catch (UnsupportedEncodingException ex)
            {
                PhoneUtils.handleException(LOG_TAG, ex);
            }
        }

        CertificateInfo info = new CertificateInfo();
        info.setErrorMask(errorMask);
        info.setErrorCode(errorCode);
        info.setPeerSessionId(peerSessionId);
        info.setOrigin(origin);
        info.setGroupName(groupName);
        info.setProduct(product);
        info.setSubject(subject);
        info.setCertificate(cert);

        TLSCertInfoModelParcel parcel = new TLSCertInfoModelParcel(info);

        if (!CallUtils.isCertDialogSuppressed())
        {
            final Intent i = new Intent(app, CertErrorActivity.class);
            i.putExtra("info_parcel", parcel);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(i);
        }

        // Recorded even when the dialog is suppressed, so later errors for the same product return
        // early.
        certErrors.put(product, info);
    }

    /**
     * Runs once per frame, so its logging sits behind the video logging flag; the frame planes and
     * pitches go to VideoManager unchanged.
     */
    @Override
    public void onVideoFrameIYUV(long userId, long pThreadId, int id,
            int height, byte[] Y, byte[] U, byte[] V, int pitchY, int pitchU, int pitchV)
    {
        if (DebugFlags.isVideoLoggingEnabled())
        {
            Logger.log(LOG_TAG, "onVideoFrameIYUVCbk: callId:" + userId);
        }

        if (CallFeatures.isVideoSupported())
        {
            VideoManager.getInstance().onVideoFrameIYUV(userId, pThreadId, id, height, Y, U, V, pitchY, pitchU, pitchV);
        }
    }

    /**
     * Always reports the audio channel, with reason sent as a string under cause. It shares the
     * CALL_ZRTP_FAILED action with onCallZrtpError and is told apart by methodId.
     */
    @Override
    public void onZrtpFailed(final long callId, final int reason)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_ZRTP_FAILED");
                eventIntent.putExtra("methodId", 22);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("callChannel",
                        ChannelType.E_CHANNEL_AUDIO);
                eventIntent.putExtra("cause",
                        String.valueOf(reason));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Forwards only the SAS string and the three peer-knowledge flags, always on the audio
     * channel; peer and the negotiated algorithm types are not put in the Intent.
     */
    @Override
    public void onZrtpSucceeded(final long userId, final String peer,
            final boolean zrtpKnownPeer, final boolean zrtpCacheMismatch,
            final boolean zrtpPeerKnowsUs, final ZrtpSasType sasType,
            final String zrtpSas, final ZrtpHashType hashType,
            final ZrtpCipherType cipherType, final ZrtpAuthType authType,
            final ZrtpKeyAgreementType keyAgreementType)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Intent eventIntent = new
                        Intent(
                        "com.zoiperpremium.android.appCallbackIntentAction.CALL_ZRTP_SUCCESS");
                eventIntent.putExtra("methodId", 21);
                eventIntent.putExtra("callId",
                        String.valueOf(userId));
                eventIntent.putExtra("callChannel",
                        ChannelType.E_CHANNEL_AUDIO);
                eventIntent.putExtra("zrtpSas",
                        zrtpSas);
                eventIntent.putExtra(
                        "zrtpPeerKnowsUs",
                        zrtpPeerKnowsUs);
                eventIntent.putExtra("zrtpKnownPeer",
                        zrtpKnownPeer);
                eventIntent.putExtra(
                        "zrtpCacheMismatch",
                        zrtpCacheMismatch);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public void onSecurityLevelChanged(final long callId,
            final ChannelType channelType, final CallSecurityLevel level)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_SECURITY_LEVEL_CHANGED");
                eventIntent.putExtra("methodId", 20);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("callChannel",
                        channelType);
                eventIntent.putExtra("securityLevel",
                        level);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Shares the CALL_ZRTP_FAILED action with onZrtpFailed but carries the reported channel
     * instead of a fixed audio channel.
     */
    @Override
    public void onCallZrtpError(final long callId, final ChannelType channelType,
            final int cause)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent(
                        "com.zoiperpremium.android.appCallbackIntentAction.CALL_ZRTP_FAILED");
                eventIntent.putExtra("methodId", 23);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                eventIntent.putExtra("callChannel",
                        channelType);
                eventIntent.putExtra("cause",
                        String.valueOf(cause));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public void onPublicationSucceeded(long userId)
    {
        Logger.log(LOG_TAG, " - onPublicationSucceeded");
        final PresenceState presenceState =
                app.getPresenceState();

        // Publication and subscription events are dropped while there is no presence state.
        if (presenceState != null)
        {
            presenceState.onPublicationSucceeded(userId);
        }
    }

    @Override
    public void onPublicationRetrying(long userId)
    {
        Logger.log(LOG_TAG, " - onPublicationRetrying");
        final PresenceState presenceState =
                app.getPresenceState();

        if (presenceState != null)
        {
            presenceState.onPublicationRetrying(userId);
        }
    }

    @Override
    public void onPublicationFailed(long userId)
    {
        Logger.log(LOG_TAG, " - onPublicationFailed");
        final PresenceState presenceState =
                app.getPresenceState();

        if (presenceState != null)
        {
            presenceState.onPublicationFailed(userId);
        }
    }

    /**
     * All five arguments pass unchanged to the presence state when one exists.
     */
    @Override
    public void onSubscriptionRequest(long arg0, long arg1, String arg2, String arg3,
            String arg4)
    {
        Logger.log(LOG_TAG, " - onSubscriptionRequest");
        final PresenceState presenceState =
                app.getPresenceState();

        if (presenceState != null)
        {
            presenceState.onSubscriptionRequest(arg0, arg1, arg2, arg3, arg4);
        }
    }

    @Override
    public void onSubscriptionTerminated(long arg0, long arg1, String reason)
    {
        Logger.log(LOG_TAG, " - onSubscriptionTerminated");
        final PresenceState presenceState =
                app.getPresenceState();

        if (presenceState != null)
        {
            presenceState.onSubscriptionTerminated(arg0, arg1, reason);
        }
    }

    /**
     * Details are logged after the presence state has handled the event, and both log lines depend
     * on the logging flag.
     */
    @Override
    public void onContactStatus(long userId, long contactId, ContactState contactState, String note)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, " - onContactStatus");
        }

        final PresenceState presenceState =
                app.getPresenceState();
        if (presenceState != null)
        {
            presenceState.onContactStatus(userId,
                    contactId, contactState, note);
        }

        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "userId=" + userId +
                    " contactId=" + contactId + " contactState=" +
                    contactState + " note=" + note);
        }
    }

    @Override
    public void onContactTerminated(long userId, long contactId, RejectionType rejectionType, String reason)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG,
                    " - onContactTerminated");
        }
        final PresenceState presenceState =
                app.getPresenceState();
        if (presenceState != null)
        {
            presenceState.onContactTerminated(
                    userId, contactId, rejectionType,
                    reason);
        }
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "userId=" + userId +
                    " contactId=" + contactId + " rejectionType=" +
                    rejectionType + " reason=" +
                    reason);
        }
    }

    @Override
    public void onContactRetrying(long userId, long contactId)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, " - onContactRetrying");
        }
        final PresenceState presenceState =
                app.getPresenceState();
        if (presenceState != null)
        {
            presenceState.onContactRetrying(userId,
                    contactId);
        }

        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "userId=" + userId +
                    " contactId=" + contactId);
        }
    }

    /**
     * Only the call id is sent and the line state is not forwarded; onCallTransferStarted has the
     * same shape with methodId 12.
     */
    @Override
    public void onCallHoldStarted(final long callId, LineState arg1)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 11);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public void onCallTransferStarted(final long callId, LineState arg1)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
                eventIntent.putExtra("methodId", 12);
                eventIntent.putExtra("callId",
                        String.valueOf(callId));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    @Override
    public boolean isPollingServiceRunning()
    {
        return PollEventsService.isRunning();
    }

    /**
     * Receivers learn only whether the list contains a video codec. codecCount is unused, and no
     * methodId is set for this action.
     */
    @Override
    public void onRemoteCodecList(final long userId, final int codecCount, final int[] codecList)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent eventIntent = new
                        Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_REMOTE_CODEC_LIST");
                eventIntent.putExtra("callId",
                        String.valueOf(userId));
                eventIntent.putExtra("isVideoCall",
                        CodecUtils.containsVideoCodec(codecList));
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Also sent without a methodId; the values go into a RemoteNetworkStatisticsDataParcel
     * unchanged.
     */
    @Override
    public void onRemoteNetworkStatistics(final long userId,
            final int eMediaType, final long nTimestampMSec,
            final int nRemoteQValueIntTemplate,
            final int nBurstDensityTemplate)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                final RemoteNetworkStatisticsDataParcel parcelableData =
                        new RemoteNetworkStatisticsDataParcel();
                parcelableData.setMediaType(eMediaType);
                parcelableData.setTimestamp(nTimestampMSec);
                parcelableData.setRemoteQValue(nRemoteQValueIntTemplate);
                parcelableData.setBurstDensity(nBurstDensityTemplate);

                final Intent eventIntent = new
                        Intent(
                        "com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_REMOTE_STATISTICS_CHANGED");
                eventIntent.putExtra("callId",
                        String.valueOf(userId));
                eventIntent.putExtra("remoteNetworkStatisticsData",
                        parcelableData);
                sendCallbackBroadcast(eventIntent);
            }
        });
    }

    /**
     * Routed to the session registered under probeId while probeLock is held, so removeProbe
     * cannot run in the middle of the call; events for unknown ids are dropped. onProbeState,
     * onProbeSuccess and onProbeFailed follow the same pattern.
     */
    @Override
    public void onProbeError(long probeId, ProbeState state, int reason)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, Logger.format(
                    "onProbeError probeId=%d currentState=%s causeCode=%d",
                    probeId, state, reason));
        }

        synchronized (probeLock)
        {
            ProbeSession session = probeSessions.get(probeId);

            if (session != null)
            {
                // The reason code becomes an ErrorCause here, and that cause is empty if the
                // lookup fails.
                session.onProbeError(probeId, state, createErrorMessage(reason));
            }
        }
    }

    /**
     * Counts pass to the current call from IncomingCallHandler; with no current call they are only
     * logged, and only when logging is enabled.
     */
    @Override
    public void onAudioThreadStatistics(
            final long inputTotalCount,
            final long inputOverrunCount25ms,
            final long inputOverrunCount50ms,
            final long outputTotalCount,
            final long outputOverrunCount25ms,
            final long outputOverrunCount50ms)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "onAudioHighThreadStatistics, inputTotalCount - " + inputTotalCount +
                    ", inputOverrunCount25ms - " + inputOverrunCount25ms +
                    ", inputOverrunCount50ms - " + inputOverrunCount50ms +
                    ", outputTotalCount - " + outputTotalCount +
                    ", outputOverrunCount25ms - " + outputOverrunCount25ms +
                    ", outputOverrunCount50ms - " + outputOverrunCount50ms
            );
        }

        final ActiveCall currentCall = IncomingCallHandler.getInstance().getCurrentCall();

        if (currentCall != null)
        {
            currentCall.onAudioThreadStatistics(
                    inputTotalCount,
                    inputOverrunCount25ms,
                    inputOverrunCount50ms,
                    outputTotalCount,
                    outputOverrunCount25ms,
                    outputOverrunCount50ms);
        }
    }

    /**
     * State changes reach only a session registered under probeId.
     */
    @Override
    public void onProbeState(long probeId, ProbeState newState)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, Logger.format("onProbeState probeId=%d newState=%s", probeId, newState));
        }

        synchronized (probeLock)
        {
            ProbeSession session = probeSessions.get(probeId);

            if (session != null)
            {
                session.onProbeState(probeId, newState);
            }
        }
    }

    @Override
    public void onProbeSuccess(long probeId, TransportType transportType)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, Logger.format("onProbeSuccess probeId=%d transportType=%s", probeId, transportType));
        }

        synchronized (probeLock)
        {
            ProbeSession session = probeSessions.get(probeId);

            if (session != null)
            {
                session.onProbeSuccess(probeId, transportType);
            }
        }
    }

    @Override
    public void onProbeFailed(long probeId, int errorCode)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, Logger.format("onProbeFailed probeId=%d causeCode=%d", probeId, errorCode));
        }

        synchronized (probeLock)
        {
            ProbeSession session = probeSessions.get(probeId);

            if (session != null)
            {
                session.onProbeFailed(probeId, createErrorMessage(errorCode));
            }
        }
    }

    /**
     * Device errors and state changes are only logged, and only when logging is enabled.
     */
    @Override
    public void onAudioDeviceError(String deviceId, String deviceName, AudioDeviceState deviceError)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, Logger.format(
                    "onAudioDeviceError deviceId=%s deviceName=%s deviceState=%s",
                    deviceId, deviceName, deviceError));
        }
    }

    @Override
    public void onAudioDeviceStateChange(String deviceId, String deviceName, AudioDeviceState deviceState)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, Logger.format(
                    "onAudioDeviceStateChange deviceId=%s deviceName=%s deviceState=%s",
                    deviceId, deviceName, deviceState));
        }
    }

    /**
     * The four port getters share getPortPreference, each with its own preference keys and
     * ConfigFactory defaults.
     */
    @Override
    protected int getSipPort()
    {
        return getPortPreference(R.string.pref_key_random_port_sip,
                R.string.pref_key_sip_port,
                ConfigFactory.getInstance().getBoolean(1107),
                ConfigFactory.getInstance().getInteger(1108).intValue());
    }

    @Override
    protected int getRtpPort()
    {
        return getPortPreference(R.string.pref_key_random_port_rtp,
                R.string.pref_key_rtp_port,
                ConfigFactory.getInstance().getBoolean(1111),
                ConfigFactory.getInstance().getInteger(1112).intValue());
    }

    @Override
    protected int getIaxPort()
    {
        return getPortPreference(R.string.pref_key_random_port_iax,
                R.string.pref_key_iax_port,
                ConfigFactory.getInstance().getBoolean(1109),
                ConfigFactory.getInstance().getInteger(1110).intValue());
    }

    @Override
    protected int getTlsPort()
    {
        return getPortPreference(R.string.pref_key_random_port_tls,
                R.string.pref_key_tls_port,
                ConfigFactory.getInstance().getBoolean(1113),
                ConfigFactory.getInstance().getInteger(1114).intValue());
    }

    /**
     * Returns 0 when the random-port preference, or its configured default, is on. Otherwise it
     * parses the stored port string, which defaults to defaultValue; random off with a stored
     * "5070" gives 5070. A stored value that is not a decimal integer throws
     * NumberFormatException.
     */
    private int getPortPreference(int randomPortKey, int portKey,
            boolean defaultUseRandom, int defaultValue)
    {
        // Reads the default shared preferences directly, whereas the audio getters use
        // app.getPrefs().
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(app);

        // Random port
        Boolean useRandomPort = preferences.getBoolean(
                appContext.getText(randomPortKey).toString(),
                defaultUseRandom);

        if (useRandomPort)
        {
            return 0;
        }

        String port = preferences.getString(
                appContext.getText(portKey).toString(),
                String.valueOf(defaultValue));

        return Integer.valueOf(port);
    }

    @Override
    protected String getStunServer()
    {
        return ConfigFactory.getInstance().getString(1405);
    }

    @Override
    protected String getTurnServer()
    {
        return ConfigFactory.getInstance().getString(1406);
    }

    /**
     * The preference is stored as a string and parsed; with no stored value the driver is 1.
     */
    @Override
    protected int getAudioDriver()
    {
        SharedPreferences preferences = app.getPrefs();
        String result = preferences.getString(
                app.getText(R.string.pref_key_audio_driver).toString(),
                Integer.toString(1));

        return Integer.valueOf(result);
    }

    /**
     * Chooses mode 4 when the reduce-CPU preference is on and mode 3 otherwise; the preference is
     * off by default.
     */
    @Override
    protected int getResamplerMode()
    {
        SharedPreferences preferences = app.getPrefs();
        return preferences.getBoolean(
                app.getText(R.string.pref_key_resampler_reduce_cpu_usage).toString(),
                false) ?
                4 :
                3;
    }

    @Override
    protected String getUserAgent()
    {
        return UserAgentProvider.getUserAgent();
    }

    @Override
    protected int getAllocatedId()
    {
        return allocateUniqueId();
    }

    /**
     * Remote logging starts only once per app, because the app's flag is set before starting; the
     * stack log inside it still obeys the permission policy. The resip log starts only when debug
     * logging is on, it is not already running, and external storage exists.
     */
    @Override
    protected void onStackInitialized() throws AccountException
    {
        if (ConfigFactory.getInstance().getBoolean(1303) && !app.isRemoteLoggingStarted())
        {
            app.setRemoteLoggingStarted(true);
            final StackLogSettings stackLogSettings = app.getStackLogSettings();
            startStackLogIfAllowed();
            startRemoteLogging(stackLogSettings.getRemoteLogHost(), stackLogSettings.getRemoteLogPort());
        }

        if (DebugLogSettings.isDebugLogEnabled() && !DebugLogSettings.isResipLogRunning())
        {
            if (StoragePathsKt.getStoragePaths().hasExternalStorage())
            {
                app.startResipLog();
            }
            else
            {
                Logger.log(LOG_TAG, "Skip starting log, storage unavailable.");
            }
        }
    }

    /**
     * Draws ids from IdGenerator until one is not yet in allocatedIds, since Set.add returns false
     * for a duplicate. If 5 was already handed out and the generator yields 5 and then 6, the
     * result is 6.
     */
    private int allocateUniqueId()
    {
        Integer id = IdGenerator.nextId();

        if (allocatedIds == null)
        {
            allocatedIds = new HashSet<Integer>();
        }

        while (!allocatedIds.add(id))
        {
            id = IdGenerator.nextId();
        }

        return id;
    }

    /**
     * Reads the bundled CA file from assets into one array sized by available(). On IOException it
     * logs and returns null, and that null is then passed on to addCertificate.
     */
    private byte[] readCaCertificates()
    {
        byte[] cert = null;
        try
        {
            InputStream input = app.getAssets().open("ca-certificates.crt");
            cert = new byte[input.available()];
            input.read(cert);
            input.close();
        }
        catch (IOException e)
        {
            PhoneUtils.handleException(LOG_TAG, e);
        }

        return cert;
    }

    /**
     * Stored trusted certificates are strings; each is converted to UTF-8 bytes and added on its
     * own, so one rejected certificate is logged without stopping the rest. A null list adds
     * nothing.
     */
    private void loadTrustedCertificates()
    {
        List<TrustedCertificate> certificates = AppDatabase.getInstance().getTrustedCertificates();
        if (certificates != null)
        {
            for (int i = 0; i < certificates.size(); i++)
            {
                byte[] bytes = certificates.get(i).getContent().getBytes(Charset.forName("UTF-8"));
                try
                {
                    addTrustedCertificate(bytes);
                }
                catch (AccountException e)
                {
                    PhoneUtils.handleException(LOG_TAG, e);
                }
            }
        }
    }

    /**
     * Adds each certificate from the Android system CA store in encoded form and counts only the
     * successful adds. An exception stops the enumeration at that point, and certificates added
     * before it stay added.
     */
    private void addCertificates()
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "addCerts");
        }

        int count = 0;
        try
        {
            // If this store type is unavailable, getInstance throws KeyStoreException, which is
            // logged; count stays 0, so the bundled-file fallback runs.
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null)
            {
                // The AndroidCAStore must be loaded with null arguments before its aliases can be
                // read.
                keyStore.load(null, null);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements())
                {
                    addCertificate(CertificateUtils.encode(
                            (X509Certificate) keyStore.getCertificate(aliases.nextElement())));
                    count++;
                }
            }
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e)
        {
            Logger.log(LOG_TAG, "addCertificates " + e.getMessage());
        }
        catch (AccountException e)
        {
            Logger.log(LOG_TAG, "WrapperException during addCertDirect");
        }

        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, String.format("added %d certificates", count));
        }

        // Fall back to the bundled CA list when the system store gave nothing.
        if (count == 0)
        {
            try
            {
                addCertificate(readCaCertificates());
            }
            catch (AccountException e)
            {
                Logger.log(LOG_TAG, "WrapperException2 during addCertDirect");
            }
        }
    }

    /**
     * Starts from the larger of the AudioTrack and AudioRecord minimums and, on Android 4.2 or
     * later, replaces it with the output frames-per-buffer property when the platform reports one.
     */
    @Override
    protected int getBufferSize()
    {
        int bufferSize = getMinBufferSize();
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "AudioTrack/AudioRecorder.getBufferSize: " + bufferSize);
        }

        // AudioManager.getProperty exists only from API 17 on, hence the version check.
        if (AndroidVersion.isAtLeastJellyBeanMr1())
        {
            final AudioManager audioManager =
                    (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            String audioBufferSizeStr
                    = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (audioBufferSizeStr != null)
            {
                bufferSize = Integer.parseInt(audioBufferSizeStr);
            }
            if (DebugFlags.isLoggingEnabled())
            {
                Logger.log(LOG_TAG, "AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER: " + bufferSize);
            }
        }
        return bufferSize;
    }

    /**
     * Picks the rate by precedence, with each later step overriding the earlier ones. The order is
     * the voice-call stream's native rate, then the platform output rate property (or the
     * configured default when it is missing), then device-specific overrides, and finally a stored
     * user sampling rate unless it is -1. A stored "8000" returns 8000 whatever the device.
     */
    @Override
    public int getNativeSampleRate()
    {
        int nSampleRate = getSampleRate();
        String sManufacturer = Build.MANUFACTURER.toLowerCase();
        String sModel = Build.MODEL.toLowerCase();

        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "AudioTrack/AudioRecorder.getSampleRate: " + nSampleRate);
        }

        if (AndroidVersion.isAtLeastJellyBeanMr1())
        {
            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            String value = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (value == null)
            {
                nSampleRate = ConfigFactory.getInstance().getInteger(1401);
            }
            else
            {
                nSampleRate = Integer.parseInt(value);
            }
            if (DebugFlags.isLoggingEnabled())
            {
                Logger.log(LOG_TAG, "AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE: " + nSampleRate);
            }
        }

        // equalsIgnoreCase already ignores case, so lowercasing the build strings does not change
        // these matches.
        if (sManufacturer.equalsIgnoreCase("samsung") &&
                sModel.equalsIgnoreCase("Galaxy Nexus"))
        {
            nSampleRate = ConfigFactory.getInstance().getInteger(1401);
        }

        if (sManufacturer.equalsIgnoreCase("LGE") &&
                sModel.equalsIgnoreCase("Nexus 5") && AndroidVersion.isAtLeastLollipop())
        {
            nSampleRate = 16000;
        }

        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "getNativeSampleRate: return nSampleRate=" + nSampleRate);
        }

        SharedPreferences preferences = ValnorelApp.getInstance().getPrefs();
        String key = appContext.getString(R.string.pref_key_set_sampling_rate);
        String defaultValue = String.valueOf(NO_VALUE);
        // The preference is a string; an unset key gives "-1", which parses to NO_VALUE, so the
        // computed rate is returned.
        int storedNSamplingRateValue = Integer.valueOf(preferences.getString(key, defaultValue));
        if (storedNSamplingRateValue != NO_VALUE)
        {
            return storedNSamplingRateValue;
        }
        return nSampleRate;
    }

    /**
     * The native output rate of the voice-call stream; it is used for the minimum buffer sizes and
     * as the starting point of getNativeSampleRate.
     */
    public static int getSampleRate()
    {
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Returns the larger of the mono 16-bit minimum record and playback buffer sizes: record 1280
     * and play 1920 gives 1920, and equal sizes return the playback size.
     */
    public static int getMinBufferSize()
    {
        int minRecordBufferSize = AudioRecord.getMinBufferSize(
                getSampleRate(),
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        int minPlayBufferSize = AudioTrack.getMinBufferSize(
                getSampleRate(),
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        if (minPlayBufferSize == minRecordBufferSize ||
                minPlayBufferSize > minRecordBufferSize)
        {
            return minPlayBufferSize;
        }

        return minRecordBufferSize;
    }

    /**
     * Built from four ConfigFactory values on each call; no user preference is consulted.
     */
    @Override
    protected AudioSettings.Config createAudioConfig()
    {
        final ConfigFactory factory = ConfigFactory.getInstance();

        return new AudioSettings.Config(factory.getString(229),
                factory.getInteger(230),
                factory.getInteger(231).intValue(),
                factory.getBoolean(240));
    }

    /**
     * Sends destination with its UTF-8 byte length and stores deliveryIntent under the engine's
     * message id for sendSipMessageStatus. sentIntent fires at once with result 1 on success or 2
     * on failure. An AccountException also adds an error-code extra of 1, while an encoding
     * failure does not.
     */
    public void sendSipMessage(long userId, String destination,
            PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "sendSipMessage " + userId);
        }

        long messageId = NO_VALUE;
        Intent intent = new Intent();
        int resultCode = 1;

        try
        {
            final int messageLength = destination.getBytes("UTF-8").length;
            messageId = sendMessage(
                    userId,
                    messageLength,
                    destination);

            // Stored only after sendMessage returns an id; on failure nothing is stored and
            // messageId stays NO_VALUE.
            synchronized (messageIntents)
            {
                messageIntents.put(messageId, deliveryIntent);
            }
        }
        catch (AccountException ex)
        {
            intent.putExtra("SipMessageReceiverService.EXTRA_SIP_MESSAGE_ERROR_CODE",
                    1);
            resultCode = 2;
        }
        catch (UnsupportedEncodingException ex)
        {
            resultCode = 2;
        }

        if (DebugFlags.isLoggingEnabled())
        {
            Logger.log(LOG_TAG, "sendSipMessage messageId " + messageId);
        }

        // sentIntent fires whether or not sending failed; a cancelled PendingIntent is only
        // logged.
        try
        {
            sentIntent.send(app, resultCode, intent);
        }
        catch (PendingIntent.CanceledException ex)
        {
            PhoneUtils.handleException(LOG_TAG, ex);
        }
    }

    /**
     * Returns the live map rather than a copy, and it is null until the first user header report.
     */
    public Map<Long, Map<String, String[]>> getUserHeaderFields()
    {
        return userHeaderFields;
    }

    public Map<Long, Map<String, String[]>> getCallHeaderFields()
    {
        return callHeaderFields;
    }

    /**
     * Returns the live map, so removing an entry lets onSecureCertError report that product again.
     */
    public Map<String, CertificateInfo> getCertErrors()
    {
        return certErrors;
    }

    /**
     * Called with status 0 from onMessageSent and 64 from onMessageFailed. The error-message extra
     * is added only for a positive errorCode whose error lookup succeeds.
     */
    private void sendSipMessageStatus(long messageId, int status, int errorCode)
    {
        // The whole status send runs under the map's monitor, the same lock sendSipMessage holds
        // when storing, so lookup, send and removal happen together.
        synchronized (messageIntents)
        {
            final Intent intent = new Intent();
            intent.putExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_STATUS", status);

            if (errorCode > 0)
            {
                ErrorInfo info = null;
                try
                {
                    info = getErrorInfo(errorCode);
                    if (DebugFlags.isLoggingEnabled())
                    {
                        Logger.log(LOG_TAG,
                                "message=" + info.getMessage() +
                                        "; errorCode=" + info.errorCode);
                    }
                }
                catch (AccountException e)
                {
                    PhoneUtils.handleException(LOG_TAG, e);
                }

                if (info != null)
                {
                    intent.putExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_ERROR_MESSAGE",
                            info.getMessage());
                }
            }

            PendingIntent deliveryIntent = messageIntents.get(messageId);

            try
            {
                deliveryIntent.send(app, 0, intent);
            }
            catch (PendingIntent.CanceledException ex)
            {
                PhoneUtils.handleException(LOG_TAG, ex);
            }
            finally
            {
                // Removed in finally, so each stored intent fires at most once even when its
                // PendingIntent was cancelled.
                messageIntents.remove(messageId);
            }
        }
    }

    /**
     * Ignored while a resip log is already running. Otherwise it points the engine log at the
     * configured path and shows a toast. It starts the size-limiting poller only when log size is
     * limited and sets the running flag last.
     */
    public void startResipLog() throws AccountException
    {
        if (DebugLogSettings.isResipLogRunning())
        {
            Logger.log(LOG_TAG, "startResipLog called while Running!");
            return;
        }

        String logPath = SipConfig.getResipLogPath();

        setResipLogFile(logPath);
        Logger.log(LOG_TAG, "Start resip log : " + logPath);
        ToastHelper.show("VoipContext - Start resip log : " + logPath, Toast.LENGTH_SHORT);

        if (DebugLogSettings.isLogSizeLimited())
        {
            startDebugLog(logPath);
        }

        DebugLogSettings.setResipLogRunning(true);
    }

    /**
     * Mirrors startResipLog. It is ignored when nothing is running; otherwise it stops the base
     * log, then the poller if size is limited, and clears the flag last. An AccountException from
     * super.stopResipLog leaves the flag set.
     */
    @Override
    public void stopResipLog() throws AccountException
    {
        if (!DebugLogSettings.isResipLogRunning())
        {
            Logger.log(LOG_TAG, "StopResipLog called while not Running!");
            return;
        }
        super.stopResipLog();
        Logger.log(LOG_TAG, "StopResipLog");
        ToastHelper.show("VoipContext - StopResipLog:", Toast.LENGTH_SHORT);

        if (DebugLogSettings.isLogSizeLimited())
        {
            stopDebugLog();
        }
        DebugLogSettings.setResipLogRunning(false);
    }

    /**
     * Each call builds a new poller with its own observer and thread and replaces debugLogPoller,
     * so stopDebugLog reaches only the latest one.
     */
    public void startDebugLog(String filePath)
    {
        debugLogPoller = new LogFilePoller(new File(filePath));
        LogFileObserver observer = new LogFileObserver(debugLogPoller);
        debugLogPoller.addObserver(observer);
        new Thread(debugLogPoller).start();
    }

    public void stopDebugLog()
    {
        if (debugLogPoller != null)
        {
            debugLogPoller.stopRunning();
        }
    }

    /**
     * Polls a file's length on its own thread and notifies observers when the length differs from
     * the last value seen. lastLength starts at the length at construction, so content already in
     * the file does not trigger a notification.
     */
    class LogFilePoller extends Observable implements Runnable
    {
        private File file;
        private long lastLength;
        private boolean isRunning = false;

        LogFilePoller(File fileToPoll)
        {
            file = fileToPoll;
            lastLength = file.length();
        }

        public File getFile()
        {
            return file;
        }

        /**
         * Only clears the flag; a sleeping poller finishes its current wait, up to three minutes,
         * before the loop ends.
         */
        public void stopRunning()
        {
            isRunning = false;
        }

        @Override
        public void run()
        {
            isRunning = true;
            while (isRunning)
            {
                try
                {
                    final long currentLength = file.length();

                    if (currentLength != lastLength)
                    {
                        lastLength = currentLength;
                        // setChanged must come before notifyObservers, or Observable skips the
                        // notification.
                        setChanged();
                        notifyObservers();
                    }

                    // 3 * 60 * 1000 gives 180000 ms between length checks.
                    Thread.sleep(3 * 60 * 1000);
                }
                catch (InterruptedException ex)
                {
                    // Keep polling until stopped.
                }
            }
        }
    }

    /**
     * Trims the polled log file to a configured maximum when its own poller reports a length
     * change.
     */
    class LogFileObserver implements Observer
    {
        private LogFilePoller logFile;

        LogFileObserver(LogFilePoller log)
        {
            logFile = log;
        }

        @Override
        public void update(Observable obs, Object o)
        {
            // Ignores notifications from any other Observable.
            if (logFile == obs)
            {
                Logger.log(LOG_TAG, "Debug log file length changed to : " + logFile.getFile().length());
                try
                {
                    correctLogLength();
                }
                catch (OutOfMemoryError ex)
                {
                    Logger.log(LOG_TAG, "No enought memory to correct the length");
                }
            }
        }

        /**
         * Keeps only the last maxLength bytes; files under the limit are left alone. With a
         * 5000-byte file and a limit of 4000, it reads all 5000 bytes, truncates the file to zero
         * and writes bytes 1000 to 4999 back, leaving 4000 bytes.
         */
        private void correctLogLength()
        {
            final int maxLength = ConfigFactory.getInstance()
                    .getInteger(1308);

            if (logFile.getFile().length() < maxLength)
            {
                return;
            }

            RandomAccessFile raFile = null;

            try
            {
                // Mode rwd writes content updates to the storage device synchronously.
                raFile = new RandomAccessFile(logFile.getFile(), "rwd");
                final long size = raFile.length();
                final byte[] content = new byte[(int) size];

                raFile.readFully(content);
                // setLength(0) also moves the file pointer, left at the end by readFully, back to
                // 0, so the write starts at the beginning of the file.
                raFile.setLength(0);
                raFile.write(content,
                        (int) (size - maxLength),
                        maxLength);

                Logger.log(LOG_TAG,
                        "Debug log file was corrected with new file length to the limit");
            }
            catch (FileNotFoundException ex)
            {
                Logger.log(LOG_TAG, "Debug log file cannot be found for random access read.");
            }
            catch (IOException ex)
            {
                Logger.log(LOG_TAG, "Debug log file cannot be used for random access.");
            }
            finally
            {
                if (raFile != null)
                {
                    try
                    {
                        raFile.close();
                    }
                    catch (IOException e)
                    {
                        Logger.log(LOG_TAG, "Debug log file cannot be closed. e=" + e);
                    }
                }
            }
        }
    }

    /**
     * LongSparseArray orders entries by key, so this returns the session with the largest probe
     * id, not necessarily the one added most recently. Callers hold probeLock.
     */
    private ProbeSession getLastProbe()
    {
        if (probeSessions.size() > 0)
        {
            return probeSessions.valueAt(probeSessions.size() - 1);
        }

        return null;
    }

    /**
     * Registers a probe account with the base class and stores the session under the returned id
     * while holding probeLock, so probe callbacks on other threads wait until the session is
     * stored.
     */
    public long addAccount(ProbeSession probeData) throws AccountException
    {
        synchronized (probeLock)
        {
            final long id = super.addProbeAccount(probeData.getDomain(),
                    probeData.getProxy(), probeData.getUsername(),
                    probeData.getAuthenticationUsername(),
                    probeData.getPassword());
            probeSessions.put(id, probeData);
            return id;
        }
    }

    public void removeProbe(long sessionId)
    {
        synchronized (probeLock)
        {
            probeSessions.remove(sessionId);
        }
    }

    /**
     * Resumes the session that getLastProbe picks, which is the same one onSecureCertError pauses.
     */
    public void resumeProbe()
    {
        synchronized (probeLock)
        {
            ProbeSession lastProbe = getLastProbe();

            if (lastProbe != null)
            {
                lastProbe.resume();
            }
        }
    }

    /**
     * If stop throws ProbeException, the exception is swallowed and setRunning(false) is skipped.
     * The session stays in probeSessions until removeProbe is called.
     */
    public void stopProbe()
    {
        synchronized (probeLock)
        {
            ProbeSession session = getLastProbe();

            if (session != null)
            {
                try
                {
                    session.stop();
                    session.setRunning(false);
                }
                catch (ProbeSession.ProbeException e)
                {
                }
            }
        }
    }

    /**
     * The listener is stored before activateUser under the same lock, so callbacks on other
     * threads that arrive during activation wait and then find it. If activateUser throws, the
     * listener stays registered.
     */
    public void registerCallListener(long id, CallListener listener) throws AccountException
    {
        synchronized (listenerLock)
        {
            callListeners.put(id, listener);
            activateUser(id);
        }
    }

    /**
     * The base removal runs only when userRegistry has no entry for sessionId. The listener is
     * removed either way, unless super.removeUser throws first.
     */
    @Override
    public void removeUser(long sessionId) throws AccountException
    {
        if (userRegistry.getUser(sessionId) == null)
        {
            super.removeUser(sessionId);
        }

        synchronized (listenerLock)
        {
            callListeners.remove(sessionId);
        }
    }

    /**
     * Returns null for an unregistered id; every caller in this class checks for null.
     */
    private CallListener getCallListener(long id)
    {
        synchronized (listenerLock)
        {
            return callListeners.get(id);
        }
    }

    /**
     * Queues on taskQueue, not on callbackHandler, so posted broadcasts take no wake lock here.
     */
    private void post(Runnable runnable)
    {
        taskQueue.enqueue(runnable);
    }

    /**
     * Per-user callbacks called synchronously from the engine callbacks, not through post().
     * onCallProgress maps to onCallEnded, onCallFailed to onCallErrorReported, onCallStatusChanged
     * to onCallStatusUpdated, and onUserRemoved passes straight through.
     */
    public interface CallListener
    {
        void onUserRemoved(long sessionId);

        void onCallEnded(long sessionId);

        void onCallErrorReported(long sessionId, ErrorCause cause);

        void onCallStatusUpdated(long sessionId, int status);
    }

    /**
     * The callbacks from here to the end of the class have empty bodies, so these engine events
     * are accepted and dropped.
     */
    @Override
    public void onSessionStarted(long arg0)
    {
    }

    @Override
    public void onSessionStopped(long arg0)
    {
    }

    @Override
    public void onIncomingMessage(
            long userId,
            long arg1,
            long arg2,
            String arg3,
            String arg4,
            String arg5,
            IncomingMessageType arg6,
            String arg7,
            long arg8,
            String arg9,
            String arg10,
            String arg11,
            IncomingMessageStatus arg12,
            byte[] arg13,
            int arg14,
            long arg15,
            long arg16)
    {
    }

    @Override
    public void getLocationUpdated(long arg0, double arg1, double arg2)
    {
    }

    @Override
    public void onMediaPacketIn(long userId, long arg1, long arg2, byte[] arg3, long arg4)
    {
    }

    @Override
    public void onMediaPacketOut(long userId, long arg1, long arg2, byte[] arg3, long arg4)
    {
    }

    @Override
    public void onRedirectInfo(long arg0, int arg1, String arg2, String arg3)
    {
    }

    @Override
    public void onAudioSamples(short[] samples)
    {
    }

    @Override
    public void onCodecUpdated(long userId, int arg1)
    {
    }

    @Override
    public void onCallStateChanged(long userId, LineState arg1, int arg2)
    {
    }

    @Override
    public void onCallCleared(long userId)
    {
    }

    @Override
    public void onFileTransferProgress(long arg0, long arg1, long arg2, int arg3, long arg4,
            long arg5)
    {
    }

    @Override
    public void onFileTransferDone(long userId)
    {
    }

    @Override
    public void onFileTransferFailed(long userId, int arg1)
    {
    }

    @Override
    public void onRingtoneChanged(long userId, int arg1)
    {
    }

    @Override
    public void onConferenceUpdated(long userId, ContactState arg1, long arg2, String arg3, ContactState arg4,
            int arg5,
            String arg6, String arg7)
    {
    }

    @Override
    public void onConferenceInvite(long arg0, long arg1, long arg2, String arg3, String arg4, String arg5,
            String arg6, int arg7, String arg8, String arg9)
    {
    }

    @Override
    public void onConferenceEnded(long arg0, long arg1, long arg2, long arg3, String arg4, int arg5,
            String arg6)
    {
    }

    @Override
    public void onConferenceJoined(long userId, long arg1, long arg2, long arg3, String arg4,
            int arg5,
            String arg6, int arg7)
    {
    }

    @Override
    public void onTransferProgress(long arg0, long arg1, int arg2)
    {
    }

    @Override
    public void onCallStatistics(LineState arg0, int arg1, int arg2, int arg3)
    {
    }

    @Override
    public void onVoicemailUpdated(long userId, long arg1, long arg2, String arg3, String arg4,
            String arg5, boolean arg6)
    {
    }

    @Override
    public void onPrivacyChanged(long userId, long arg1, int arg2, int arg3)
    {
    }

    @Override
    public void onNetworkChanged(long arg0)
    {
    }

    @Override
    public void onNetworkLost(long arg0)
    {
    }

    @Override
    public void onCallSwitched(long userId, LineState arg1)
    {
    }

    @Override
    public void onDisplayNameChanged(long userId, String arg1)
    {
    }

    @Override
    public void onDeviceUpdate(long userId, long arg1, int arg2, String arg3)
    {
    }

    @Override
    public void onSubscriptionNotify(long arg0, long arg1, long arg2, String arg3, String arg4,
            String arg5, int arg6)
    {
    }
}
