// Stand-in for the native VoIP engine: the surface the engine calls back into (configuration
// hooks and event callbacks, implemented by VoipContext), and its SIP URI parser.
package valnorel;

import java.util.Map;

public abstract class SipWrapper
{
    public abstract void initCodecs() throws AccountException;
    public abstract boolean isAutoAnswerEnabled();
    public abstract boolean isVideoEnabled();
    public abstract boolean isPollingServiceRunning();
    protected abstract int getSipPort();
    protected abstract int getRtpPort();
    protected abstract int getIaxPort();
    protected abstract int getTlsPort();
    protected abstract String getStunServer();
    protected abstract String getTurnServer();
    protected abstract int getAudioDriver();
    protected abstract int getResamplerMode();
    protected abstract String getUserAgent();
    protected abstract int getAllocatedId();
    protected abstract void onStackInitialized() throws AccountException;
    protected abstract int getBufferSize();
    public abstract int getNativeSampleRate();
    protected abstract AudioSettings.Config createAudioConfig();

    public abstract void onCallProgress(long userId, String arg1, int arg2, int progress);
    public abstract void onUserRemoved(long userId);
    public abstract void onCallFailed(long userId, int reason, int status);
    public abstract void onCallStatusChanged(long userId, int reason, int status);
    public abstract void onMessagesWaiting(long userId, int messagesWaiting, int newMessageCount,
            int previousMessageCount, int newUrgentMessageCount, int previousUrgentMessageCount,
            String filename);
    public abstract void onCallRinging(long userId, long callId, String caller);
    public abstract void onCallOutgoing(long userId, long callId, String destination,
            String source, String callerId, String contact, int account);
    public abstract void onCallAccepted(long callId, AudioCodec audioCodec,
            CallDirection direction);
    public abstract void onCallConnected(long callId, AudioCodec audioCodec);
    public abstract void onCallCodecChanged(long callId, AudioCodec audioCodec);
    public abstract void onCallHeld(long callId);
    public abstract void onCallRejected(long callId, int status);
    public abstract void onCallResumed(long callId);
    public abstract void onCallUnheld(long callId);
    public abstract void onCallLayerError(long callId, int status);
    public abstract void onCallTransferRequested(long callId, String name, String sipCode,
            String customSipCode);
    public abstract void onCallTransferred(long callId);
    public abstract void onCallRedirectFailed(long callId, int status);
    public abstract void onCallDtmfInfo(long callId, DtmfInfo dtmfInfo);
    public abstract void onCallRecvDTMF(long callId, int digit);
    public abstract void onCallAudioCodec(long callId, AudioCodec audioCodecInfo);
    public abstract void onCallFailedWithCause(long callId, int status);
    public abstract void onCallStarting(long callId, String arg2, String destination,
            String followMeEnabled, String alreadyInCall);
    public abstract void onCallRecvURL(long callId, String url);
    public abstract void onCallRecvText(long callId, String text);
    public abstract void onCallRedirected(long callId, String arg2, String cause, String from);
    public abstract void onCallReplaced(int newCallId, long origCallId, long targetCallId,
            String arg3, String arg4, String arg5);
    public abstract void onExternalAudioRequested();
    public abstract void onUserStatusChanged(long userId, String uri, int status);
    public abstract void onDtmfSentFromCurrentCall(long arg0);
    public abstract void onCallLogged(CertStatus reason, String sipCode, String peerSessionId,
            String destination, String callId, String requestMethod, String requestUri);
    public abstract void onAccountRegistered(long arg0);
    public abstract void onAccountInfo(long accountId, AccountInfo accountInfo);
    public abstract void onRegistrationInfo(long unixTime, String domain, String username,
            String send);
    public abstract void onRegistrationCleared(long unixTime);
    public abstract void onIdle(long peerSessionId);
    public abstract void onKeepAlive(long unixTime, int state);
    public abstract void onPresenceChanged(long peerSessionId, PresenceState type);
    public abstract void onChatMessage(long sessionId, long code, String error, int origin);
    public abstract void onBuddyStatus(long unixTime, long code, String error, String a,
            boolean domain, String toUri, String fromUri);
    public abstract void onContactLinked(long arg0, long arg1);
    public abstract void onMessageSent(long userId, long contactId, long messageId,
            int contentLength, byte[] body);
    public abstract void onMessageFailed(long userId, long contactId, long messageId,
            int contentLength, byte[] body, int releaseCause);
    public abstract void onMessageReceived(long userId, long contactId, String contactPhone,
            String contactName, String contentType, int contentLength, byte[] body);
    public abstract void onCallNetworkQuality(long userId, ChannelType channel,
            NetworkQualityLevel networkQuality);
    public abstract void onCallNetworkStatistics(long userId, ChannelType channel, long bytesSent,
            long bytesReceived, long packetsSent, long packetsReceived, long packetsLost,
            long avgJitter, long maxJitter, long minJitter, long roundTripTime,
            long packetsDiscarded, int outOfOrder, int silencePayload);
    public abstract void onSipCallHeaderFields(long callId, Map<String, String[]> headerFields);
    public abstract void onSipUserHeaderFields(long userId, Map<String, String[]> headerFields);
    public abstract void onVideoStarted(long userId, long pThreadId, int codec);
    public abstract void onVideoStopped(long userId, long pThreadId);
    public abstract void onVideoFormatSelected(long userId, int dir, int width, int height,
            float fps);
    public abstract void onCallVideoStatusChanged(long callId);
    public abstract void onSecureCertError(int errorMask, String errorCode, String peerSessionId,
            String origin, String groupName, String product, String subject, byte[] cert);
    public abstract void onVideoFrameIYUV(long userId, long pThreadId, int id, int height,
            byte[] Y, byte[] U, byte[] V, int pitchY, int pitchU, int pitchV);
    public abstract void onZrtpFailed(long callId, int reason);
    public abstract void onZrtpSucceeded(long userId, String peer, boolean zrtpKnownPeer,
            boolean zrtpCacheMismatch, boolean zrtpPeerKnowsUs, ZrtpSasType sasType,
            String zrtpSas, ZrtpHashType hashType, ZrtpCipherType cipherType,
            ZrtpAuthType authType, ZrtpKeyAgreementType keyAgreementType);
    public abstract void onSecurityLevelChanged(long callId, ChannelType channelType,
            CallSecurityLevel level);
    public abstract void onCallZrtpError(long callId, ChannelType channelType, int cause);
    public abstract void onPublicationSucceeded(long userId);
    public abstract void onPublicationRetrying(long userId);
    public abstract void onPublicationFailed(long userId);
    public abstract void onSubscriptionRequest(long arg0, long arg1, String arg2, String arg3,
            String arg4);
    public abstract void onSubscriptionTerminated(long arg0, long arg1, String reason);
    public abstract void onContactStatus(long userId, long contactId, ContactState contactState,
            String note);
    public abstract void onContactTerminated(long userId, long contactId,
            RejectionType rejectionType, String reason);
    public abstract void onContactRetrying(long userId, long contactId);
    public abstract void onCallHoldStarted(long callId, LineState arg1);
    public abstract void onCallTransferStarted(long callId, LineState arg1);
    public abstract void onRemoteCodecList(long userId, int codecCount, int[] codecList);
    public abstract void onRemoteNetworkStatistics(long userId, int eMediaType,
            long nTimestampMSec, int nRemoteQValueIntTemplate, int nBurstDensityTemplate);
    public abstract void onProbeError(long probeId, ProbeState state, int reason);
    public abstract void onAudioThreadStatistics(long inputTotalCount, long inputOverrunCount25ms,
            long inputOverrunCount50ms, long outputTotalCount, long outputOverrunCount25ms,
            long outputOverrunCount50ms);
    public abstract void onProbeState(long probeId, ProbeState newState);
    public abstract void onProbeSuccess(long probeId, TransportType transportType);
    public abstract void onProbeFailed(long probeId, int errorCode);
    public abstract void onAudioDeviceError(String deviceId, String deviceName,
            AudioDeviceState deviceError);
    public abstract void onAudioDeviceStateChange(String deviceId, String deviceName,
            AudioDeviceState deviceState);
    public abstract void onSessionStarted(long arg0);
    public abstract void onSessionStopped(long arg0);
    public abstract void onIncomingMessage(long userId, long arg1, long arg2, String arg3,
            String arg4, String arg5, IncomingMessageType arg6, String arg7, long arg8,
            String arg9, String arg10, String arg11, IncomingMessageStatus arg12, byte[] arg13,
            int arg14, long arg15, long arg16);
    public abstract void getLocationUpdated(long arg0, double arg1, double arg2);
    public abstract void onMediaPacketIn(long userId, long arg1, long arg2, byte[] arg3,
            long arg4);
    public abstract void onMediaPacketOut(long userId, long arg1, long arg2, byte[] arg3,
            long arg4);
    public abstract void onRedirectInfo(long arg0, int arg1, String arg2, String arg3);
    public abstract void onAudioSamples(short[] samples);
    public abstract void onCodecUpdated(long userId, int arg1);
    public abstract void onCallStateChanged(long userId, LineState arg1, int arg2);
    public abstract void onCallCleared(long userId);
    public abstract void onFileTransferProgress(long arg0, long arg1, long arg2, int arg3,
            long arg4, long arg5);
    public abstract void onFileTransferDone(long userId);
    public abstract void onFileTransferFailed(long userId, int arg1);
    public abstract void onRingtoneChanged(long userId, int arg1);
    public abstract void onConferenceUpdated(long userId, ContactState arg1, long arg2,
            String arg3, ContactState arg4, int arg5, String arg6, String arg7);
    public abstract void onConferenceInvite(long arg0, long arg1, long arg2, String arg3,
            String arg4, String arg5, String arg6, int arg7, String arg8, String arg9);
    public abstract void onConferenceEnded(long arg0, long arg1, long arg2, long arg3, String arg4,
            int arg5, String arg6);
    public abstract void onConferenceJoined(long userId, long arg1, long arg2, long arg3,
            String arg4, int arg5, String arg6, int arg7);
    public abstract void onTransferProgress(long arg0, long arg1, int arg2);
    public abstract void onCallStatistics(LineState arg0, int arg1, int arg2, int arg3);
    public abstract void onVoicemailUpdated(long userId, long arg1, long arg2, String arg3,
            String arg4, String arg5, boolean arg6);
    public abstract void onPrivacyChanged(long userId, long arg1, int arg2, int arg3);
    public abstract void onNetworkChanged(long arg0);
    public abstract void onNetworkLost(long arg0);
    public abstract void onCallSwitched(long userId, LineState arg1);
    public abstract void onDisplayNameChanged(long userId, String arg1);
    public abstract void onDeviceUpdate(long userId, long arg1, int arg2, String arg3);
    public abstract void onSubscriptionNotify(long arg0, long arg1, long arg2, String arg3,
            String arg4, String arg5, int arg6);
    /**
     * Splits "[sip:|sips:|iax:]user@host[:port][;params]" into user and host (with the port when
     * given); the user part is trimmed and may be empty. Throws AccountException when the host is
     * not a host name, IPv4 or [IPv6] address, or the port is not 1-65535.
     */
    public void parseUri(String uri, StringBuffer user, StringBuffer host) throws AccountException
    {
        if (uri == null)
        {
            throw new AccountException("No URI");
        }
        String rest = uri.trim();
        int colon = rest.indexOf(':');
        if (colon > 0 && rest.substring(0, colon).trim().matches("(?i)sips?|iax2?"))
        {
            rest = rest.substring(colon + 1);
        }
        int end = rest.length();
        for (char c : new char[] {';', '?', '>'})
        {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end)
            {
                end = i;
            }
        }
        rest = rest.substring(0, end);
        int at = rest.lastIndexOf('@');
        String userPart = at >= 0 ? rest.substring(0, at).trim() : "";
        String hostPart = rest.substring(at + 1).trim();
        if (!hostPart.matches("(\\[[0-9A-Fa-f:.]+\\]|[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?"
                + "(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.?)(:[0-9]{1,5})?"))
        {
            throw new AccountException("Invalid host in URI: " + uri);
        }
        int portAt = hostPart.lastIndexOf(':');
        if (portAt > hostPart.lastIndexOf(']'))
        {
            int port = Integer.parseInt(hostPart.substring(portAt + 1));
            if (port < 1 || port > 65535)
            {
                throw new AccountException("Invalid port in URI: " + uri);
            }
        }
        user.setLength(0);
        user.append(userPart);
        host.setLength(0);
        host.append(hostPart);
    }
}
