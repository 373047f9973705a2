// Stand-in for the native VoIP engine: the engine VoipContext extends. It keeps users, calls,
// probes and messages in memory and answers each request through the callbacks the real engine
// gives, computed from the request, on its own engine thread; no network or audio. The deliver*
// methods play the far end (incoming call, hang-up, SIP MESSAGE, MWI, TLS certificate error,
// refused registration) for the start command and tests.
package valnorel;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PushController extends SipWrapper
{
    public static final int USER_STATUS_UNREGISTERED = 0;
    public static final int USER_STATUS_REGISTERING = 1;
    public static final int USER_STATUS_REGISTERED = 2;
    public static final int USER_STATUS_FAILED = 3;

    /** The status of a normal call clearing, as getErrorInfo describes it. */
    public static final int STATUS_NORMAL_CLEARING = 200;

    private static final String TAG = "VoipEngine";
    /** Time the far end takes to answer a request. */
    private static final long RESPONSE_DELAY_MS = 20;
    private static final int WAV_SAMPLE_RATE = 8000;

    protected UserRegistry userRegistry = UserRegistry.getInstance();

    private final Object lock = new Object();
    private final ScheduledExecutorService engineThread =
            Executors.newSingleThreadScheduledExecutor(runnable ->
            {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            });
    private final Map<Long, UserRegistry.User> users = new LinkedHashMap<>();
    private final Map<Long, Call> calls = new LinkedHashMap<>();
    private final Map<String, Long> contactIds = new HashMap<>();
    private final List<AudioCodec> codecs = new ArrayList<>();
    private final List<byte[]> certificates = new ArrayList<>();
    private final List<byte[]> trustedCertificates = new ArrayList<>();
    private final AudioSettings audioSettings = new AudioSettings();
    private AudioSettings.Config mediaConfig;
    private boolean started;
    private boolean tlsReady;
    private boolean verboseErrorReports;
    private int sipPort;
    private int iaxPort;
    private int tlsPort;
    private String userAgent;
    private String dumpPath;
    private String resipLogFile;
    private String stackLogFile;
    private long stackLogMaxBytes;

    /** A call of the engine and its recording. */
    private static class Call
    {
        final long id;
        final UserRegistry.User user;
        final String peer;
        final boolean incoming;
        LineState state;
        boolean remoteHeld;
        RecordingFormat recordingFormat;
        int recordingChannels;
        String recordingPath;
        long recordingStart;
        boolean recordingNotified;

        Call(long id, UserRegistry.User user, String peer, boolean incoming, LineState state)
        {
            this.id = id;
            this.user = user;
            this.peer = peer;
            this.incoming = incoming;
            this.state = state;
        }
    }

    /**
     * Starts the stack: reads the configuration through the hooks, adds the codecs, then calls
     * onStackInitialized(). Does nothing once started.
     */
    public void start() throws AccountException, ConfigurationException
    {
        synchronized (lock)
        {
            if (started)
            {
                return;
            }
        }
        initDefaultConfiguration();
        initCodecs();
        synchronized (lock)
        {
            started = true;
        }
        log("stack started, user agent " + userAgent);
        onStackInitialized();
    }

    public boolean isStarted()
    {
        synchronized (lock)
        {
            return started;
        }
    }

    public void initDefaultConfiguration() throws AccountException, ConfigurationException
    {
        int rtpPort = checkPort(getRtpPort());
        synchronized (lock)
        {
            sipPort = checkPort(getSipPort());
            iaxPort = checkPort(getIaxPort());
            tlsPort = checkPort(getTlsPort());
            userAgent = getUserAgent();
            mediaConfig = createAudioConfig();
            if (mediaConfig == null)
            {
                throw new ConfigurationException("No media configuration");
            }
            audioSettings.driver = getAudioDriver();
            audioSettings.resamplerMode = getResamplerMode();
            audioSettings.sampleRate = getNativeSampleRate();
            audioSettings.framesPerBuffer = getBufferSize();
        }
        log("ports sip " + sipPort + " rtp " + rtpPort + " iax " + iaxPort + " tls " + tlsPort
                + ", stun " + getStunServer() + ", turn " + getTurnServer()
                + ", media stun " + mediaConfig.stunServer);
    }

    private static int checkPort(int port) throws ConfigurationException
    {
        if (port < 0 || port > 65535)
        {
            throw new ConfigurationException("Invalid port " + port);
        }
        return port;
    }

    // ---- users ----

    /**
     * Creates a user (not registered yet) for the account and returns its id.
     */
    public long createUser(int accountId, ProtocolType protocol, String domain, String proxy,
            String username, String authUsername, String password, TransportType transport)
            throws AccountException
    {
        UserRegistry.User user = new UserRegistry.User(nextId(), accountId, protocol);
        synchronized (lock)
        {
            if (!started)
            {
                throw new AccountException("Engine not started");
            }
            users.put(user.id, user);
        }
        updateUser(user.id, domain, proxy, username, authUsername, password, transport);
        return user.id;
    }

    /**
     * Changes a user's settings; they are used from its next registration.
     */
    public void updateUser(long userId, String domain, String proxy, String username,
            String authUsername, String password, TransportType transport) throws AccountException
    {
        synchronized (lock)
        {
            UserRegistry.User user = requireUser(userId);
            user.domain = domain;
            user.proxy = proxy;
            user.username = username;
            user.authUsername = authUsername;
            user.password = password;
            user.transport = transport;
        }
    }

    /**
     * Null for an id the engine does not hold.
     */
    public UserRegistry.User getUser(long userId)
    {
        synchronized (lock)
        {
            return users.get(userId);
        }
    }

    /**
     * Registers the user (again, when it is registered): onCallStatusChanged with
     * USER_STATUS_REGISTERING, then USER_STATUS_REGISTERED, or USER_STATUS_FAILED and
     * onCallFailed with status 400 when its domain or proxy is not a valid host.
     */
    public void activateUser(final long userId) throws AccountException
    {
        final UserRegistry.User user;
        synchronized (lock)
        {
            user = requireUser(userId);
            user.status = USER_STATUS_REGISTERING;
        }
        post(() -> onCallStatusChanged(userId, 0, USER_STATUS_REGISTERING), 0);
        post(() ->
        {
            boolean valid = isValidHost(user.domain)
                    && (isEmpty(user.proxy) || isValidHost(user.proxy));
            if (valid)
            {
                synchronized (lock)
                {
                    user.registrations++;
                }
                setStatus(user, USER_STATUS_REGISTERED);
                log("registered user " + userId + " " + user.username + "@" + user.domain);
                onCallStatusChanged(userId, 200, USER_STATUS_REGISTERED);
            }
            else
            {
                refuseRegistration(user, 400);
            }
        }, RESPONSE_DELAY_MS);
    }

    /**
     * Unregisters the user: onCallStatusChanged with USER_STATUS_UNREGISTERED. Its calls go on.
     */
    public void deactivateUser(final long userId) throws AccountException
    {
        final UserRegistry.User user;
        synchronized (lock)
        {
            user = requireUser(userId);
        }
        setStatus(user, USER_STATUS_UNREGISTERED);
        post(() -> onCallStatusChanged(userId, 200, USER_STATUS_UNREGISTERED), RESPONSE_DELAY_MS);
    }

    /**
     * Drops the user and clears its calls, then onUserRemoved. Nothing for an unknown id.
     * VoipContext calls this only for users that are not registered: deactivate a user first.
     */
    public void removeUser(final long userId) throws AccountException
    {
        List<Call> ended = new ArrayList<>();
        synchronized (lock)
        {
            if (users.remove(userId) == null)
            {
                return;
            }
            userRegistry.remove(userId);
            for (Call call : new ArrayList<>(calls.values()))
            {
                if (call.user.id == userId)
                {
                    ended.add(endCall(call));
                }
            }
        }
        for (Call call : ended)
        {
            postCleared(call.id);
        }
        post(() -> onUserRemoved(userId), 0);
    }

    private void setStatus(UserRegistry.User user, int status)
    {
        synchronized (lock)
        {
            user.status = status;
            if (status == USER_STATUS_REGISTERED)
            {
                userRegistry.put(user);
            }
            else
            {
                userRegistry.remove(user.id);
            }
        }
    }

    private void refuseRegistration(UserRegistry.User user, int status)
    {
        setStatus(user, USER_STATUS_FAILED);
        log("registration of user " + user.id + " refused: " + status);
        onCallStatusChanged(user.id, status, USER_STATUS_FAILED);
        onCallFailed(user.id, status, status);
    }

    private UserRegistry.User requireUser(long userId) throws AccountException
    {
        UserRegistry.User user = users.get(userId);
        if (user == null)
        {
            throw new AccountException("Unknown user " + userId);
        }
        return user;
    }

    private UserRegistry.User requireRegistered(long userId) throws AccountException
    {
        UserRegistry.User user = requireUser(userId);
        if (user.status != USER_STATUS_REGISTERED)
        {
            throw new AccountException("User " + userId + " is not registered");
        }
        return user;
    }

    // ---- calls ----

    /**
     * Calls the destination (a number or URI) from a registered user and returns the call id:
     * onCallOutgoing, then onCallHoldStarted with E_LINE_RINGING while the far end rings, then
     * onCallConnected with the first codec added. A destination that is not a valid address
     * fails with onCallFailedWithCause 484, a call with no codec with 488.
     */
    public long makeCall(final long userId, final String destination) throws AccountException
    {
        final long callId = nextId();
        final Call call;
        final boolean noCodec;
        synchronized (lock)
        {
            UserRegistry.User user = requireRegistered(userId);
            call = new Call(callId, user, destination, false, LineState.E_LINE_DIALING);
            calls.put(callId, call);
            noCodec = codecs.isEmpty();
        }
        final StringBuffer number = new StringBuffer();
        final StringBuffer host = new StringBuffer();
        boolean valid;
        try
        {
            // A bare number or name is the user part at the account's domain.
            parseUri(destination != null && destination.indexOf('@') < 0
                    ? destination + "@" + call.user.domain : destination, number, host);
            valid = true;
        }
        catch (AccountException e)
        {
            valid = false;
        }
        final UserRegistry.User user = call.user;
        post(() -> onCallOutgoing(userId, callId, destination,
                number.length() > 0 ? number.toString() : host.toString(), user.username,
                "sip:" + user.username + "@" + user.domain, user.accountId), 0);
        final int failure = !valid ? 484 : noCodec ? 488 : 0;
        post(() ->
        {
            if (failure != 0)
            {
                synchronized (lock)
                {
                    endCall(call);
                }
                onCallFailedWithCause(callId, failure);
                return;
            }
            if (setState(call, LineState.E_LINE_DIALING, LineState.E_LINE_RINGING))
            {
                onCallHoldStarted(callId, LineState.E_LINE_RINGING);
            }
        }, RESPONSE_DELAY_MS);
        post(() ->
        {
            if (failure == 0 && setState(call, LineState.E_LINE_RINGING, LineState.E_LINE_ACTIVE))
            {
                connected(call);
            }
        }, 2 * RESPONSE_DELAY_MS);
        log("call " + callId + " from user " + userId + " to " + destination);
        return callId;
    }

    /**
     * Answers a ringing incoming call: onCallConnected.
     */
    public void answerCall(long callId) throws AccountException
    {
        Call call = requireCall(callId);
        if (!call.incoming || !setState(call, LineState.E_LINE_RINGING, LineState.E_LINE_ACTIVE))
        {
            throw new AccountException("Call " + callId + " is not ringing");
        }
        post(() -> connected(call), 0);
    }

    /**
     * Ends the call in any state: onCallLayerError with STATUS_NORMAL_CLEARING, then
     * onCallCleared. A recording of it is finished.
     */
    public void hangupCall(long callId) throws AccountException
    {
        Call call;
        synchronized (lock)
        {
            call = endCall(requireCall(callId));
        }
        log("call " + callId + " hung up");
        postCleared(call.id);
    }

    /**
     * Holds an active call: onCallHeld.
     */
    public void holdCall(long callId) throws AccountException
    {
        if (!setState(requireCall(callId), LineState.E_LINE_ACTIVE, LineState.E_LINE_HELD))
        {
            throw new AccountException("Call " + callId + " is not active");
        }
        post(() -> onCallHeld(callId), RESPONSE_DELAY_MS);
    }

    /**
     * Resumes a held call: onCallResumed.
     */
    public void unholdCall(long callId) throws AccountException
    {
        if (!setState(requireCall(callId), LineState.E_LINE_HELD, LineState.E_LINE_ACTIVE))
        {
            throw new AccountException("Call " + callId + " is not held");
        }
        post(() -> onCallResumed(callId), RESPONSE_DELAY_MS);
    }

    /**
     * Plays a DTMF digit (0-9, *, #, A-D) in an active call; onDtmfSentFromCurrentCall once it has
     * been sent.
     */
    public void sendDtmf(final long callId, char digit) throws AccountException
    {
        Call call = requireCall(callId);
        if ("0123456789*#ABCD".indexOf(Character.toUpperCase(digit)) < 0)
        {
            throw new AccountException("Invalid DTMF digit " + digit);
        }
        synchronized (lock)
        {
            if (call.state != LineState.E_LINE_ACTIVE)
            {
                throw new AccountException("Call " + callId + " is not active");
            }
        }
        post(() -> onDtmfSentFromCurrentCall(callId), RESPONSE_DELAY_MS);
    }

    private void connected(Call call)
    {
        AudioCodec codec;
        synchronized (lock)
        {
            codec = codecs.isEmpty() ? AudioCodec.CODEC_PCMU : codecs.get(0);
        }
        onExternalAudioRequested();
        log("call " + call.id + " connected, " + codec);
        onCallConnected(call.id, codec);
    }

    private Call requireCall(long callId) throws AccountException
    {
        synchronized (lock)
        {
            Call call = calls.get(callId);
            if (call == null)
            {
                throw new AccountException("Unknown call " + callId);
            }
            return call;
        }
    }

    private boolean setState(Call call, LineState from, LineState to)
    {
        synchronized (lock)
        {
            if (call.state != from || !calls.containsKey(call.id))
            {
                return false;
            }
            call.state = to;
            return true;
        }
    }

    /**
     * Caller holds lock.
     */
    private Call endCall(Call call)
    {
        calls.remove(call.id);
        call.state = LineState.E_LINE_CLEARED;
        if (call.recordingPath != null)
        {
            finishRecording(call);
        }
        return call;
    }

    private void postCleared(final long callId)
    {
        post(() ->
        {
            onCallLayerError(callId, STATUS_NORMAL_CLEARING);
            onCallCleared(callId);
        }, RESPONSE_DELAY_MS);
    }

    // ---- call recording ----

    public void prepareRecording(long callId, RecordingFormat format, int channels)
            throws AccountException
    {
        Call call = requireCall(callId);
        synchronized (lock)
        {
            call.recordingFormat = format;
            call.recordingChannels = channels;
        }
    }

    /**
     * Writes the file's header at once; stopRecording (or the end of the call) adds the silent
     * audio for the time recorded.
     */
    public void startRecording(long callId, String path, RecordingType type) throws AccountException
    {
        Call call = requireCall(callId);
        synchronized (lock)
        {
            if (call.recordingFormat == null || call.recordingPath != null)
            {
                throw new AccountException("Recording of call " + callId + " not prepared");
            }
            call.recordingPath = path;
            call.recordingStart = System.currentTimeMillis();
            call.recordingNotified = false;
            try
            {
                writeRecording(call, 0);
            }
            catch (IOException e)
            {
                call.recordingPath = null;
                throw new AccountException("Cannot write " + path + ": " + e.getMessage());
            }
        }
        log("recording call " + callId + " to " + path);
    }

    public void notifyRecordingStarted(long callId) throws AccountException
    {
        Call call = requireCall(callId);
        synchronized (lock)
        {
            if (call.recordingPath == null)
            {
                throw new AccountException("Call " + callId + " is not recorded");
            }
            call.recordingNotified = true;
        }
    }

    public void stopRecording(long callId) throws AccountException
    {
        Call call = requireCall(callId);
        synchronized (lock)
        {
            if (call.recordingPath == null)
            {
                throw new AccountException("Call " + callId + " is not recorded");
            }
            finishRecording(call);
        }
    }

    /**
     * Valid only after stopRecording, which clears the recording.
     */
    public void notifyRecordingStopped(long callId) throws AccountException
    {
        Call call = requireCall(callId);
        synchronized (lock)
        {
            if (call.recordingPath != null || !call.recordingNotified)
            {
                throw new AccountException("Recording of call " + callId + " not stopped");
            }
            call.recordingNotified = false;
        }
    }

    /**
     * Caller holds lock.
     */
    private void finishRecording(Call call)
    {
        try
        {
            writeRecording(call, System.currentTimeMillis() - call.recordingStart);
        }
        catch (IOException e)
        {
            Log.e(TAG, "recording " + call.recordingPath, e);
        }
        log("recording of call " + call.id + " stopped");
        call.recordingPath = null;
    }

    /**
     * A silent 8 kHz 16-bit PCM WAV, or silent 32 kHz mono MPEG-1 layer III frames (144 bytes,
     * 36 ms each), covering durationMs.
     */
    private static void writeRecording(Call call, long durationMs) throws IOException
    {
        try (RandomAccessFile file = new RandomAccessFile(call.recordingPath, "rw"))
        {
            if (call.recordingFormat == RecordingFormat.E_RECORDING_FMT_MP3)
            {
                byte[] frame = new byte[144];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x18;
                frame[3] = (byte) 0xC0;
                file.setLength(0);
                for (long i = 0; i <= durationMs / 36; i++)
                {
                    file.write(frame);
                }
                return;
            }
            int channels = Math.max(1, call.recordingChannels);
            int dataBytes = (int) (durationMs * WAV_SAMPLE_RATE / 1000) * 2 * channels;
            byte[] header = new byte[44];
            putAscii(header, 0, "RIFF");
            putInt(header, 4, 36 + dataBytes);
            putAscii(header, 8, "WAVEfmt ");
            putInt(header, 16, 16);
            header[20] = 1;
            header[22] = (byte) channels;
            putInt(header, 24, WAV_SAMPLE_RATE);
            putInt(header, 28, WAV_SAMPLE_RATE * 2 * channels);
            header[32] = (byte) (2 * channels);
            header[34] = 16;
            putAscii(header, 36, "data");
            putInt(header, 40, dataBytes);
            file.setLength(0);
            file.write(header);
            file.write(new byte[dataBytes]);
        }
    }

    private static void putAscii(byte[] buffer, int offset, String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    }

    private static void putInt(byte[] buffer, int offset, int value)
    {
        for (int i = 0; i < 4; i++)
        {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    // ---- messages ----

    /**
     * Sends a SIP MESSAGE from a registered user. destination is the recipient's URI with the
     * text in its "body" header, URL-encoded ("sip:bob@host?body=Hello%20there"); length is its
     * UTF-8 byte count. Answered by onMessageSent, or onMessageFailed with 404 when the
     * recipient is not a valid address. Returns the message id.
     */
    public long sendMessage(final long userId, int length, String destination)
            throws AccountException
    {
        synchronized (lock)
        {
            requireRegistered(userId);
        }
        if (destination == null || destination.getBytes(StandardCharsets.UTF_8).length != length)
        {
            throw new AccountException("Message length does not match");
        }
        int query = destination.indexOf('?');
        String recipient = query < 0 ? destination : destination.substring(0, query);
        String text = "";
        if (query >= 0)
        {
            for (String header : destination.substring(query + 1).split("&"))
            {
                if (header.startsWith("body="))
                {
                    text = URLDecoder.decode(header.substring(5), StandardCharsets.UTF_8);
                }
            }
        }
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        final long contactId = contactId(recipient);
        final long messageId = nextId();
        boolean valid = true;
        try
        {
            parseUri(recipient, new StringBuffer(), new StringBuffer());
        }
        catch (AccountException e)
        {
            valid = false;
        }
        final boolean sent = valid;
        log("message " + messageId + " from user " + userId + " to " + recipient);
        post(() ->
        {
            if (sent)
            {
                onMessageSent(userId, contactId, messageId, body.length, body);
            }
            else
            {
                onMessageFailed(userId, contactId, messageId, body.length, body, 404);
            }
        }, RESPONSE_DELAY_MS);
        return messageId;
    }

    private long contactId(String peer)
    {
        synchronized (lock)
        {
            Long id = contactIds.get(peer);
            if (id == null)
            {
                id = (long) contactIds.size() + 1;
                contactIds.put(peer, id);
            }
            return id;
        }
    }

    // ---- account probes (protocol and transport detection) ----

    /**
     * Probes the server of an account and returns the probe id. The transport is read from the
     * proxy, or else the domain: ";transport=tcp" gives TCP; "sips:", ";transport=tls" or port
     * 5061 give TLS; anything else UDP. Each transport up to it is reported by onProbeState,
     * then onProbeSuccess; an address that is not valid gives onProbeFailed 400.
     */
    public long addProbeAccount(String domain, String proxy, String username,
            String authUsername, String password) throws AccountException
    {
        synchronized (lock)
        {
            if (!started)
            {
                throw new AccountException("Engine not started");
            }
        }
        final long probeId = nextId();
        final String target = isEmpty(proxy) ? domain : proxy;
        final boolean valid = isValidHost(target);
        String lower = valid ? target.trim().toLowerCase() : "";
        final TransportType transport = lower.contains(";transport=tcp")
                ? TransportType.E_TRANSPORT_TCP
                : lower.startsWith("sips:") || lower.contains(";transport=tls")
                        || lower.matches("[^;]*:5061(;.*)?")
                        ? TransportType.E_TRANSPORT_TLS
                        : TransportType.E_TRANSPORT_UDP;
        log("probe " + probeId + " " + username + "@" + target);
        post(() ->
        {
            if (!valid)
            {
                onProbeFailed(probeId, 400);
                return;
            }
            for (ProbeState state : ProbeState.values())
            {
                onProbeState(probeId, state);
                if (state.ordinal() == transport.ordinal())
                {
                    break;
                }
            }
            onProbeSuccess(probeId, transport);
        }, RESPONSE_DELAY_MS);
        return probeId;
    }

    // ---- push setup, per user ----

    /** Removes a custom SIP header. */
    public void k3(long userId, String name) throws AccountException
    {
        synchronized (lock)
        {
            UserRegistry.User user = requireUser(userId);
            user.customHeaders.remove(name);
            user.customHeaderFlags.remove(name);
        }
    }

    /** Adds a custom SIP header to the requests the flags name (-1: all). */
    public void w6(long userId, String name, String value, int flags) throws AccountException
    {
        synchronized (lock)
        {
            UserRegistry.User user = requireUser(userId);
            user.customHeaders.put(name, value);
            user.customHeaderFlags.put(name, flags);
        }
    }

    /** Clears the push proxies. */
    public void y11(long userId) throws AccountException
    {
        synchronized (lock)
        {
            requireUser(userId).pushProxies.clear();
        }
    }

    /** Adds a push proxy. */
    public void y10(long userId, String proxy) throws AccountException
    {
        synchronized (lock)
        {
            requireUser(userId).pushProxies.add(proxy);
        }
    }

    /** Sets the transport to the push proxies. */
    public void d3(long userId, TransportType transport) throws AccountException
    {
        synchronized (lock)
        {
            requireUser(userId).pushTransport = transport;
        }
    }

    /**
     * Removes a custom header from the user of the account.
     */
    public void removeCustomHeader(int accountId, String name) throws AccountException
    {
        synchronized (lock)
        {
            for (UserRegistry.User user : users.values())
            {
                if (user.accountId == accountId)
                {
                    user.customHeaders.remove(name);
                    user.customHeaderFlags.remove(name);
                    return;
                }
            }
        }
        throw new AccountException("No user for account " + accountId);
    }

    // ---- codecs ----

    public void addCodec(AudioCodec codec) throws AccountException
    {
        synchronized (lock)
        {
            if (!codecs.contains(codec))
            {
                codecs.add(codec);
            }
        }
    }

    public void resetCodecs() throws AccountException
    {
        synchronized (lock)
        {
            codecs.clear();
        }
    }

    /**
     * The codecs in the order they were added.
     */
    public List<AudioCodec> getCodecs()
    {
        synchronized (lock)
        {
            return new ArrayList<>(codecs);
        }
    }

    // ---- TLS and certificates ----

    public void initSipTls(boolean strongCiphersOnly, TlsProtocolSuite suite, String certificateFile,
            String privateKeyFile, String privateKeyPassword) throws AccountException
    {
        if (suite == null)
        {
            throw new AccountException("No TLS protocol suite");
        }
        synchronized (lock)
        {
            tlsReady = true;
        }
        log("TLS " + suite + (strongCiphersOnly ? ", strong ciphers only" : ""));
    }

    public void refreshTlsSettings() throws AccountException
    {
        synchronized (lock)
        {
            if (!tlsReady)
            {
                throw new AccountException("TLS not initialised");
            }
        }
        log("TLS settings refreshed, " + trustedCertificates.size() + " trusted certificates");
    }

    /** Adds a certificate authority. */
    public void addCertificate(byte[] certificate) throws AccountException
    {
        if (certificate == null || certificate.length == 0)
        {
            throw new AccountException("Empty certificate");
        }
        synchronized (lock)
        {
            certificates.add(certificate);
        }
    }

    /** Adds a server certificate the user trusts; its TLS errors are no longer reported. */
    public void addTrustedCertificate(byte[] certificate) throws AccountException
    {
        if (certificate == null || certificate.length == 0)
        {
            throw new AccountException("Empty certificate");
        }
        synchronized (lock)
        {
            trustedCertificates.add(certificate);
        }
    }

    /**
     * Asks the activation (licence) server for the enterprise certificate of these credentials.
     * The stand-in of that server always refuses: onCallLogged(CertStatus.FAILED, reason,
     * response, server, "", "POST", path), the reason naming a missing parameter, or else
     * "Incorrect username or password".
     */
    public void requestCertificate(String username, String password) throws AccountException
    {
        final String reason = isEmpty(username) ? "The parameter 'username' is missing!"
                : isEmpty(password) ? "The parameter 'password' is missing"
                : "Incorrect username or password";
        log("certificate request for " + username + " refused");
        post(() -> onCallLogged(CertStatus.FAILED, reason, "{\"error\":\"" + reason + "\"}",
                "activation", "", "POST", "/certificate"), RESPONSE_DELAY_MS);
    }

    // ---- audio ----

    /**
     * The audio settings in effect (no audio is played or recorded).
     */
    public AudioSettings getAudioSettings()
    {
        return audioSettings;
    }

    public void setAudioParameters(int sampleRate, int framesPerBuffer) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.sampleRate = sampleRate;
            audioSettings.framesPerBuffer = framesPerBuffer;
            audioSettings.applied = false;
        }
    }

    public void setEchoCancellation(boolean enabled) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.echoCancellation = enabled;
            audioSettings.applied = false;
        }
    }

    public void setAutomaticGainControl(boolean enabled) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.automaticGainControl = enabled;
            audioSettings.applied = false;
        }
    }

    public void setNoiseSuppression(boolean enabled) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.noiseSuppression = enabled;
            audioSettings.applied = false;
        }
    }

    public void setSpeakerGainEnabled(boolean enabled) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.speakerGainEnabled = enabled;
        }
    }

    public void setSpeakerGain(int gain) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.speakerGain = gain;
        }
    }

    public void setResamplerMode(int mode) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.resamplerMode = mode;
            audioSettings.applied = false;
        }
    }

    /**
     * Input and output device 0 are the driver's defaults.
     */
    public void setAudioDriver(int driver, int inputDevice, int outputDevice) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.driver = driver;
            audioSettings.applied = false;
        }
    }

    public void setAudioSourcePreset(int preset) throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.audioSourcePreset = preset;
            audioSettings.applied = false;
        }
    }

    /**
     * A rate of 0 leaves that rate as it is; rate sets both directions.
     */
    public void setSamplingRate(int recordRate, int rate, int playbackRate) throws AccountException
    {
        int value = rate != 0 ? rate : recordRate != 0 ? recordRate : playbackRate;
        if (value < 0)
        {
            throw new AccountException("Invalid sampling rate " + value);
        }
        synchronized (lock)
        {
            if (value != 0)
            {
                audioSettings.sampleRate = value;
                audioSettings.applied = false;
            }
        }
    }

    /**
     * Hands the settings to the audio path.
     */
    public void applyAudioSettings() throws AccountException
    {
        synchronized (lock)
        {
            audioSettings.applied = true;
        }
        log("audio: echo cancellation " + audioSettings.echoCancellation + ", gain control "
                + audioSettings.automaticGainControl + ", noise suppression "
                + audioSettings.noiseSuppression + ", driver " + audioSettings.driver);
    }

    // ---- logs, paths, errors ----

    public void setVerboseErrorReports(boolean enabled) throws AccountException
    {
        synchronized (lock)
        {
            verboseErrorReports = enabled;
        }
    }

    /** Where the engine writes crash dumps. */
    public void setDumpPath(String path) throws AccountException
    {
        synchronized (lock)
        {
            dumpPath = path;
        }
    }

    /** Where the engine keeps its caches (ZRTP); an empty path keeps none. */
    public void setCachePath(String path) throws AccountException
    {
        if (!isEmpty(path) && !new File(path).isDirectory() && !new File(path).mkdirs())
        {
            throw new AccountException("Cannot create " + path);
        }
    }

    /** Starts writing the stack log to the file; the engine logs its requests and events. */
    public void setResipLogFile(String path) throws AccountException
    {
        synchronized (lock)
        {
            resipLogFile = path;
        }
        log("log started");
    }

    public void stopResipLog() throws AccountException
    {
        log("log stopped");
        synchronized (lock)
        {
            resipLogFile = null;
        }
    }

    /**
     * Also writes the engine's log to the file, keeping at most maxBytes (the newest lines).
     */
    public void enableLogging(String path, int level, LogType type, long maxBytes)
            throws AccountException
    {
        if (path == null || path.isEmpty())
        {
            throw new AccountException("No log path");
        }
        synchronized (lock)
        {
            stackLogFile = path;
            stackLogMaxBytes = maxBytes;
        }
        log(type + " log, level " + level);
    }

    public void logToStack(String text) throws AccountException
    {
        log(text);
    }

    /**
     * The stand-in sends no logs over the network; the request is logged.
     */
    public void startRemoteLogging(String host, int port) throws AccountException
    {
        if (isEmpty(host) || port < 1 || port > 65535)
        {
            throw new AccountException("Invalid remote log address " + host + ":" + port);
        }
        log("remote logging to " + host + ":" + port);
    }

    public String getLibraryRevision()
    {
        return "stand-in";
    }

    /**
     * Writes a crash dump and its descriptor (keys "6" time, "7" id) under the dump path, as the
     * engine does when it crashes; the stand-in keeps running.
     */
    public void simulateNativeCrash()
    {
        String path;
        synchronized (lock)
        {
            path = dumpPath;
        }
        if (path == null)
        {
            return;
        }
        long id = System.nanoTime();
        File descriptors = new File(path, "descriptor");
        descriptors.mkdirs();
        try (FileOutputStream dump = new FileOutputStream(new File(path, id + ".dmp"));
             FileOutputStream descriptor = new FileOutputStream(new File(descriptors, id + ".json")))
        {
            dump.write(("MDMP simulated crash " + id).getBytes(StandardCharsets.US_ASCII));
            descriptor.write(("{\"6\":" + System.currentTimeMillis() + ",\"7\":" + id + "}")
                    .getBytes(StandardCharsets.US_ASCII));
        }
        catch (IOException e)
        {
            Log.e(TAG, "crash dump", e);
        }
    }

    /**
     * Describes a status code (SIP response codes; 200 is a normal clearing). With verbose error
     * reports the cause names the layer.
     */
    public ErrorInfo getErrorInfo(int status) throws AccountException
    {
        String cause;
        int q931;
        switch (status)
        {
            case 200: cause = "Normal call clearing"; q931 = 16; break;
            case 400: cause = "Bad Request"; q931 = 41; break;
            case 401:
            case 407: cause = "Unauthorized"; q931 = 21; break;
            case 403: cause = "Forbidden"; q931 = 21; break;
            case 404: cause = "Not Found"; q931 = 1; break;
            case 408: cause = "Request Timeout"; q931 = 102; break;
            case 480: cause = "Temporarily Unavailable"; q931 = 18; break;
            case 484: cause = "Address Incomplete"; q931 = 28; break;
            case 486: cause = "Busy Here"; q931 = 17; break;
            case 487: cause = "Request Terminated"; q931 = 31; break;
            case 488: cause = "Not Acceptable Here"; q931 = 65; break;
            case 503: cause = "Service Unavailable"; q931 = 38; break;
            case 603: cause = "Decline"; q931 = 21; break;
            default: cause = "Error"; q931 = 31; break;
        }
        boolean verbose;
        synchronized (lock)
        {
            verbose = verboseErrorReports;
        }
        return new ErrorInfo(status, 1, verbose ? "SIP: " + cause : cause, q931);
    }

    // ---- the far end ----

    /**
     * A call from caller (a number or URI) reaches the registered user: onCallRinging; answered
     * at once when isAutoAnswerEnabled(). Returns the call id.
     */
    public long deliverIncomingCall(final long userId, final String caller) throws AccountException
    {
        final long callId = nextId();
        final Call call;
        synchronized (lock)
        {
            call = new Call(callId, requireRegistered(userId), caller, true, LineState.E_LINE_RINGING);
            calls.put(callId, call);
        }
        log("incoming call " + callId + " from " + caller + " to user " + userId);
        post(() ->
        {
            onCallRinging(userId, callId, caller);
            if (isAutoAnswerEnabled()
                    && setState(call, LineState.E_LINE_RINGING, LineState.E_LINE_ACTIVE))
            {
                connected(call);
            }
        }, RESPONSE_DELAY_MS);
        return callId;
    }

    /**
     * The far end ends the call (or stops calling): as hangupCall.
     */
    public void deliverHangup(long callId) throws AccountException
    {
        hangupCall(callId);
    }

    /**
     * The far end holds a connected call: onCallHeld.
     */
    public void deliverHold(long callId) throws AccountException
    {
        Call call = requireCall(callId);
        synchronized (lock)
        {
            if (call.state != LineState.E_LINE_ACTIVE && call.state != LineState.E_LINE_HELD
                    || call.remoteHeld)
            {
                throw new AccountException("Call " + callId + " is not connected");
            }
            call.remoteHeld = true;
        }
        post(() -> onCallHeld(callId), RESPONSE_DELAY_MS);
    }

    /**
     * The far end resumes the call it held: onCallUnheld.
     */
    public void deliverUnhold(long callId) throws AccountException
    {
        Call call = requireCall(callId);
        synchronized (lock)
        {
            if (!call.remoteHeld)
            {
                throw new AccountException("Call " + callId + " is not held by the far end");
            }
            call.remoteHeld = false;
        }
        post(() -> onCallUnheld(callId), RESPONSE_DELAY_MS);
    }

    /**
     * A SIP MESSAGE from the sender (a number or URI) to the registered user: onMessageReceived.
     */
    public void deliverMessage(final long userId, final String from, final String fromName,
            final String contentType, String text) throws AccountException
    {
        synchronized (lock)
        {
            requireRegistered(userId);
        }
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        final long contactId = contactId(from);
        log("message from " + from + " to user " + userId);
        post(() -> onMessageReceived(userId, contactId, from, fromName, contentType, body.length,
                body), RESPONSE_DELAY_MS);
    }

    /**
     * The voicemail server's notification for the user's mailbox: onMessagesWaiting.
     */
    public void deliverMessagesWaiting(final long userId, final int newCount, final int oldCount,
            final int newUrgentCount, final int oldUrgentCount, final String mailbox)
            throws AccountException
    {
        synchronized (lock)
        {
            requireRegistered(userId);
        }
        post(() -> onMessagesWaiting(userId, newCount + newUrgentCount > 0 ? 1 : 0, newCount,
                oldCount, newUrgentCount, oldUrgentCount, mailbox), RESPONSE_DELAY_MS);
    }

    /**
     * The TLS server at host presents a certificate: onSecureCertError, unless the certificate
     * was added as trusted or as an authority.
     */
    public void deliverCertificateError(final String host, final byte[] certificate)
    {
        synchronized (lock)
        {
            List<byte[]> known = new ArrayList<>(trustedCertificates);
            known.addAll(certificates);
            for (byte[] trusted : known)
            {
                if (Arrays.equals(trusted, certificate))
                {
                    return;
                }
            }
        }
        log("certificate of " + host + " not trusted");
        post(() -> onSecureCertError(1, "X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY", "",
                host, "", host, "CN=" + host, certificate), RESPONSE_DELAY_MS);
    }

    /**
     * The registrar refuses the user with the status (a SIP response code):
     * onCallStatusChanged with USER_STATUS_FAILED, then onCallFailed.
     */
    public void deliverRegistrationFailure(long userId, final int status) throws AccountException
    {
        final UserRegistry.User user;
        synchronized (lock)
        {
            user = requireUser(userId);
        }
        post(() -> refuseRegistration(user, status), RESPONSE_DELAY_MS);
    }

    // ---- helpers ----

    private long nextId()
    {
        synchronized (lock)
        {
            return getAllocatedId();
        }
    }

    private boolean isValidHost(String host)
    {
        if (isEmpty(host))
        {
            return false;
        }
        try
        {
            parseUri(host, new StringBuffer(), new StringBuffer());
            return true;
        }
        catch (AccountException e)
        {
            return false;
        }
    }

    private static boolean isEmpty(String text)
    {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Runs the callbacks of a request on the engine thread, after delayMs. A callback that
     * throws is logged and does not stop the engine.
     */
    private void post(final Runnable callbacks, long delayMs)
    {
        engineThread.schedule(() ->
        {
            try
            {
                callbacks.run();
            }
            catch (Throwable t)
            {
                Log.e(TAG, "callback failed", t);
                t.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Appends a line to the stack log and the debug log, when they are set.
     */
    private void log(String line)
    {
        String stack;
        String resip;
        long max;
        synchronized (lock)
        {
            stack = stackLogFile;
            resip = resipLogFile;
            max = stackLogMaxBytes;
        }
        byte[] bytes = (System.currentTimeMillis() + " " + line + "\n")
                .getBytes(StandardCharsets.UTF_8);
        for (String path : new String[] {stack, resip})
        {
            if (path == null)
            {
                continue;
            }
            try (RandomAccessFile file = new RandomAccessFile(path, "rw"))
            {
                file.seek(file.length());
                file.write(bytes);
                if (path.equals(stack) && max > 0 && file.length() > max)
                {
                    byte[] kept = new byte[(int) max];
                    file.seek(file.length() - max);
                    file.readFully(kept);
                    file.setLength(0);
                    file.write(kept);
                }
            }
            catch (IOException e)
            {
                Log.w(TAG, "log " + path + ": " + e.getMessage());
            }
        }
    }
}
