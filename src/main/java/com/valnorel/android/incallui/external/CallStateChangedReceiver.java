/*
 * Listens for in-process call callback broadcasts and turns each one into changes on the call
 * sessions that the CallManager singleton holds. A state-change broadcast carries an integer
 * methodId, and a switch on it picks a CallSession and usually a CallStateFactory. The session is
 * either built from the intent's extras or looked up by callId. The factory is applied once after
 * the switch, and only when both are set. The other actions look up the session, update one
 * ChannelInfo on it and fire the matching notify method. The constructor registers the receiver at
 * once, and tearDown must later unregister it with the same stored context.
 */
package com.valnorel.android.incallui.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.context.database.model.NetworkStatisticParcel;
import com.valnorel.android.context.database.model.RemoteNetworkStatisticsDataParcel;
import com.zoiperpremium.android.app.R;

import valnorel.Account;
import valnorel.AccountSession;
import valnorel.Logger;
import valnorel.AudioCodec;
import valnorel.CallClearEvent;
import valnorel.CallCleaner;
import valnorel.CallDisplayInfo;
import valnorel.CallFeatures;
import valnorel.CallHangupHandler;
import valnorel.CallManager;
import valnorel.CallPolicies;
import valnorel.CallPreparer;
import valnorel.CallSecurityLevel;
import valnorel.CallSession;
import valnorel.CallStateFactory;
import valnorel.CallTransferEvent;
import valnorel.ChannelInfo;
import valnorel.ChannelType;
import valnorel.ResumedState;
import valnorel.DebugFlags;
import valnorel.HeldState;
import valnorel.DisconnectedState;
import valnorel.EventPublisher;
import valnorel.ActiveState;
import valnorel.IncomingCallState;
import valnorel.IntentLogger;
import valnorel.NetworkQualityLevel;
import valnorel.OutgoingStateSelector;
import valnorel.PeerUserEvent;
import valnorel.ProceedingState;
import valnorel.TransferredState;

/**
 * Receives call state related broadcasts and applies them to the call sessions.
 */
public class CallStateChangedReceiver extends BroadcastReceiver {

    /**
     * Tag for every debug log line written by this receiver.
     */
    private static final String TAG = "CallStateChangedReceiver";
    /**
     * Stored only so that tearDown unregisters from the same LocalBroadcastManager that the
     * constructor registered with; onReceive uses its own context parameter instead.
     */
    private final Context context;

    /**
     * Registration happens inside the constructor, so broadcasts can arrive as soon as the object
     * exists; an action added to the filter without a matching branch in onReceive is received and
     * then ignored.
     */
    public CallStateChangedReceiver(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
        intentFilter.addAction("com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_STATISTICS_CHANGED");
        intentFilter.addAction("com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_QUALITY_LEVEL_CHANGED");
        intentFilter.addAction("com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_REMOTE_STATISTICS_CHANGED");
        intentFilter.addAction("com.zoiperpremium.android.appCallbackIntentAction.CALL_SECURITY_LEVEL_CHANGED");
        intentFilter.addAction("com.zoiperpremium.android.appCallbackIntentAction.CALL_ZRTP_SUCCESS");
        intentFilter.addAction("com.zoiperpremium.android.appCallbackIntentAction.CALL_ZRTP_FAILED");
        intentFilter.addAction("com.zoiperpremium.android.appCallbackIntentAction.CALL_REMOTE_CODEC_LIST");

        // Only broadcasts sent through this process's LocalBroadcastManager reach the receiver;
        // each instance stays registered until tearDown is called.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // One lookup of the singleton, shared by every branch below.
        CallManager callManager = CallManager.getInstance();

        if (intent.getAction().equals("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED")) {
            // A state broadcast without methodId is dropped before any debug dump or lookup
            // happens.
            if (!intent.hasExtra("methodId")) {
                return;
            }
            // The default of 0 is never used, because a missing extra has already returned; an id
            // with no case falls through the switch and leaves both locals null.
            final int methodId = intent.getIntExtra("methodId", 0);

            if (DebugFlags.isEnabled()) {
                IntentLogger.dump(intent);
            }

            // Both stay null unless a case sets them; a case that handles its work itself leaves
            // factory null, and the shared apply after the switch then does nothing.
            CallStateFactory factory = null;
            CallSession callSession = null;

            switch (methodId) {
                case 1:
                    // Cases 1, 2 and 26 build a fresh session from the extras through createCall
                    // instead of looking one up by callId.
                    callSession = createCall(context, intent);
                    factory = new IncomingCallState();
                    break;

                case 2:
                    callSession = createCall(context, intent);
                    // The outgoing factory is chosen from the manager's current calls rather than
                    // fixed, unlike the incoming case.
                    factory = OutgoingStateSelector.select(callManager);
                    break;

                case 3:
                    callSession = findCall(callManager, intent);
                    factory = new HeldState();
                    break;

                case 4:
                    callSession = findCall(callManager, intent);
                    factory = new ResumedState();
                    break;

                case 6:
                case 7:
                    callSession = findCall(callManager, intent);
                    if (callSession != null) {
                        // The codec comes from a serializable extra, so a missing extra sets a
                        // null codec.
                        callSession.setAudioCodec((AudioCodec) intent.getSerializableExtra("audio_codec"));
                        // Worked example: methodId 6 sets early media to true and methodId 7 sets
                        // it to false, and both then move the call to ActiveState.
                        callSession.setEarlyMedia(methodId == 6);
                        factory = new ActiveState();
                    }

                    // This logs even when no session was found, in which case factory stays null
                    // and nothing is applied.
                    if (DebugFlags.isEnabled()) {
                        Logger.log(TAG, "ON_CALL_ACCEPTED/ON_CALL_EARLY_MEDIA");
                    }

                    break;

                case 5:
                    callSession = findCall(callManager, intent);
                    if (callSession != null) {
                        // ActiveState is chosen only for a state-6 call that is not already on hold.
                        // The hold-requested flag is cleared for any found session, so a repeated
                        // broadcast does not re-apply the state.
                        if (callSession.getState() == 6 && !callSession.isOnHold()) {
                            factory = new ActiveState();

                            // A pending transfer request is reset when the call returns to
                            // ActiveState.
                            if (callSession.hasTransferRequest()) {
                                callSession.getTransferRequest().reset();
                            }
                        }

                        callSession.setHoldRequested(false);
                    }
                    break;

                case 9:
                case 10:
                    callSession = findCall(callManager, intent);
                    if (DebugFlags.isEnabled()) {
                        Logger.log(TAG, "ON_CALL_HANGUP/ON_CALL_FAILURE");
                    }

                    if (callSession != null) {
                        // These defaults survive when the intent has no cause: an empty
                        // description and -1 for both codes. The codes are read only inside the
                        // cause check, so codes sent without a cause still show as -1.
                        String description = "";
                        int q931Code = -1;
                        int layerCode = -1;

                        // cause type depends on the state the call was in
                        int causeType = callSession.getState() == 7 ? 2 : 3;

                        // Worked example for the cause type above: a session in state 7 gets cause
                        // type 2, and a session in any other state gets 3.
                        if (intent.hasExtra("cause")) {
                            description = intent.getStringExtra("cause");
                            if (DebugFlags.isEnabled()) {
                                Logger.log(TAG, "ON_CALL_HANGUP/ON_CALL_FAILURE description=" + description);
                            }
                            q931Code = intent.getIntExtra("q931code", -1);
                            layerCode = intent.getIntExtra("layerCode", -1);
                        }

                        // Display info is set before DisconnectedState is applied at the shared
                        // step, so that state and its observers see the hangup cause.
                        callSession.setDisplayInfo(new CallDisplayInfo(causeType, description, q931Code, layerCode));

                        if (DebugFlags.isEnabled()) {
                            Logger.log(TAG, "ON_CALL_HANGUP/ON_CALL_FAILURE set DisconnectedState");
                        }
                        factory = new DisconnectedState();
                    }
                    break;

                case 8:
                    callSession = findCall(callManager, intent);
                    if (DebugFlags.isEnabled()) {
                        Logger.log(TAG, "ON_CALL_REJECTED");
                    }

                    // The description stays null when no session is found or the intent has no
                    // cause; rejection info uses cause type 4 and carries no layer code.
                    String description = null;

                    if (callSession != null && intent.hasExtra("cause")) {
                        description = intent.getStringExtra("cause");
                        int q931Code = intent.getIntExtra("q931code", -1);
                        callSession.setDisplayInfo(new CallDisplayInfo(4, description, q931Code));
                    }

                    // Report the rejection on the ringing call's transfer, if it has one
                    CallSession call = callManager.getRingingCall();
                    if (call != null && call.hasTransferRequest()) {
                        // The status message goes to the ringing call's transfer, which need not
                        // be the rejected session; without cause text it falls back to the word
                        // Rejected.
                        call.getTransferRequest().setStatusMessage(context.getString(R.string.transfer_failed_cause, description != null ? description : "Rejected"));
                    }

                    if (DebugFlags.isEnabled()) {
                        Logger.log(TAG, "ON_CALL_REJECTED set DisconnectedState");
                    }

                    // The factory is set even when no session was found, but the shared apply
                    // still requires a non-null session.
                    factory = new DisconnectedState();
                    break;

                case 11:
                    callSession = findCall(callManager, intent);
                    factory = new ProceedingState();
                    break;

                case 12:
                    callSession = findCall(callManager, intent);

                    if (callSession != null) {
                        // When the session is in state 6, a held call is resumed and any other
                        // active call is released first. The equals check keeps the session being
                        // resumed from being released. A call that is not held moves to ActiveState
                        // and drops its video request.
                        if (callSession.getState() == 6) {
                            if (callSession.isHoldRequested()) {
                                CallSession activeCall = callManager.getActiveCall();
                                if (activeCall != null && !activeCall.equals(callSession)) {
                                    activeCall.release();
                                }
                                factory = new ResumedState();
                            } else {
                                factory = new ActiveState();

                                if (callSession.hasTransferRequest()) {
                                    callSession.getTransferRequest().reset();
                                }
                            }
                        }

                        // The ringing-handled flag is cleared for any found session, whatever its
                        // state.
                        callSession.setRingingHandled(false);
                    }
                    break;

                case 13:
                    callSession = findCall(callManager, intent);
                    // Both names are read before the session check and may be null when absent;
                    // they are passed on as they are.
                    String transfereeName = intent.getStringExtra("transfer_name");
                    String transfereeNumber = intent.getStringExtra("transfer_number");

                    if (callSession != null) {
                        callSession.getTransferRequest().startTransfer(transfereeName, transfereeNumber);
                        // No factory is set for the transfer start, so updateCall is the only
                        // notification that the session changed.
                        callManager.updateCall(callSession);
                    }
                    break;

                case 14:
                    callSession = findCall(callManager, intent);
                    if (callSession != null) {
                        // Finishing the transfer is likewise reported only through updateCall,
                        // without a state change.
                        callSession.getTransferRequest().finish();
                        callManager.updateCall(callSession);
                    }
                    break;

                case 15:
                    callSession = findCall(callManager, intent);
                    String title = null;

                    if (intent.hasExtra("cause")) {
                        title = intent.getStringExtra("cause");
                    }
                    // Worked example: a cause of Busy formats transfer_failed_cause with Busy,
                    // while a broadcast with no cause uses the plain transfer_failed string.
                    String message = title != null ? context.getString(R.string.transfer_failed_cause, title)
                            : context.getString(R.string.transfer_failed);

                    if (callSession != null) {
                        callSession.getTransferRequest().setStatusMessage(message);
                        callManager.updateCall(callSession);
                    }
                    // no state change for a failed transfer
                    callSession = null;
                    break;

                case 16:
                    String peer = intent.getStringExtra("peer");
                    String peerNumber = intent.getStringExtra("peer_number");
                    String newCallId = intent.getStringExtra("newCallId");
                    String oldCallId = intent.getStringExtra("oldCallId");

                    // Case 16 looks the session up by the oldCallId extra, not by callId as the
                    // other cases do.
                    callSession = callManager.getCall(oldCallId);
                    if (callSession != null) {
                        // The child session takes the new call id and peer, and is added to the
                        // manager before ResumedState is applied to it directly. The old session
                        // keeps its id and receives TransferredState only at the shared apply step
                        // below, after the transfer event has been posted with it.
                        final CallSession newSession = callSession.createChild(newCallId, peer, peerNumber);

                        callManager.addCall(newSession);

                        factory = new ResumedState();
                        factory.apply(callManager, newSession);

                        EventPublisher eventPublisher = new EventPublisher();
                        // The transfer event is posted with the old session before
                        // TransferredState is applied to it at the shared step, so subscribers run
                        // while that session is still in its earlier state.
                        eventPublisher.post(new CallTransferEvent(callSession));

                        // This replaces the ResumedState factory already used for the child, so the
                        // shared apply step moves the old session, not the child.
                        factory = new TransferredState();
                    }
                    break;

                case 17:
                    // When video is not supported the whole case is skipped: nothing is prepared,
                    // looked up or ended.
                    if (CallFeatures.isVideoSupported()) {
                        CallPreparer.prepare();

                        callSession = findCall(callManager, intent);
                        if (callSession != null) {
                            // Transferred calls are ended through the hangup handler. Other calls
                            // are cleaned, terminated and then pushed through updateCall. Neither
                            // path sets a factory.
                            if (callSession.isTransferredCall()) {
                                new CallHangupHandler(callSession).handle();
                            } else {
                                new CallCleaner().clean(new CallClearEvent(callSession));
                                callSession.terminate();
                                callManager.updateCall(callSession);
                            }
                        }
                    }
                    break;

                case 24:
                    callSession = findCall(callManager, intent);
                    if (callSession != null) {
                        // Only the codec changes; no state factory is set for this id.
                        callSession.setAudioCodec((AudioCodec) intent.getSerializableExtra("audio_codec"));
                    }
                    break;

                case 25:
                    String userIdStr = intent.getStringExtra("userId");
                    String watchedPeer = intent.getStringExtra("peer");
                    // No session is involved here; the user id arrives as a string extra and is
                    // parsed to a Long before the event is posted.
                    PeerUserEvent peerUserEvent = new PeerUserEvent(Long.valueOf(userIdStr), watchedPeer);
                    EventPublisher publisher = new EventPublisher();
                    publisher.post(peerUserEvent);
                    break;

                case 26:
                    // Handled exactly like case 2: a new session from the extras and an outgoing
                    // factory chosen from the manager.
                    callSession = createCall(context, intent);
                    factory = OutgoingStateSelector.select(callManager);
                    break;
            }

            // The single place where a chosen state is applied. Case 16 also applies ResumedState
            // to its child session earlier, so it is the one case that applies two states.
            if (factory != null && callSession != null) {
                factory.apply(callManager, callSession);
            }
        } else if (intent.getAction().equals("com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_QUALITY_LEVEL_CHANGED")) {
            // Each non-state action finds the session by callId and returns quietly when none
            // exists, so late statistics for an ended call are dropped.
            CallSession callSession = findCall(callManager, intent);

            if (callSession == null) {
                return;
            }

            // The channel to update is chosen by the serializable callChannel extra.
            ChannelInfo chInfo = callSession.getChannels().getChannel((ChannelType) intent.getSerializableExtra("callChannel"));
            chInfo.setNetworkQualityLevel((NetworkQualityLevel) intent.getSerializableExtra("networkQualityLevel"));

            callSession.notifyQualityChanged();
        } else if (intent.getAction().equals("com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_STATISTICS_CHANGED")) {
            CallSession callSession = findCall(callManager, intent);

            if (callSession == null) {
                return;
            }

            ChannelInfo chInfo = callSession.getChannels().getChannel((ChannelType) intent.getSerializableExtra("callChannel"));

            // The parcel's counters are copied into the channel in one call; the argument order
            // has to match setNetworkStatistics exactly.
            NetworkStatisticParcel networkStatisticData = intent.getParcelableExtra("networkStatisticsData");

            chInfo.setNetworkStatistics(networkStatisticData.getSentPackets(), networkStatisticData.getReceivedPackets(),
                    networkStatisticData.getLostPackets(), networkStatisticData.getDiscardedPackets(), networkStatisticData.getJitter(),
                    networkStatisticData.getMaxJitter(), networkStatisticData.getRoundTripTime(), networkStatisticData.getSentBytes(),
                    networkStatisticData.getReceivedBytes(), networkStatisticData.getSendBitrate(), networkStatisticData.getReceiveBitrate(),
                    networkStatisticData.getPacketLossRate());

            callSession.notifyStatisticsChanged();
        } else if (intent.getAction().equals("com.zoiperpremium.android.appCallbackIntentAction.CALL_SECURITY_LEVEL_CHANGED")) {
            CallSession callSession = findCall(callManager, intent);

            if (callSession == null) {
                return;
            }

            ChannelInfo chInfo = callSession.getChannels().getChannel((ChannelType) intent.getSerializableExtra("callChannel"));
            chInfo.setSecurityLevel((CallSecurityLevel) intent.getSerializableExtra("securityLevel"));

            callSession.notifySecurityChanged();
        } else if (intent.getAction().equals("com.zoiperpremium.android.appCallbackIntentAction.CALL_ZRTP_SUCCESS")) {
            CallSession callSession = findCall(callManager, intent);

            if (callSession == null) {
                return;
            }

            ChannelInfo chInfo = callSession.getChannels().getChannel((ChannelType) intent.getSerializableExtra("callChannel"));
            chInfo.setZrtpSas(intent.getStringExtra("zrtpSas"));
            // When the extra is missing, the cache-mismatch flag defaults to true, while the
            // known-peer and peer-knows-us flags default to false.
            chInfo.setZrtpCacheMismatch(intent.getBooleanExtra("zrtpCacheMismatch", true));
            chInfo.setZrtpKnownPeer(intent.getBooleanExtra("zrtpKnownPeer", false));
            chInfo.setZrtpPeerKnowsUs(intent.getBooleanExtra("zrtpPeerKnowsUs", false));

            callSession.notifyZrtpSuccess();
        } else if (intent.getAction().equals("com.zoiperpremium.android.appCallbackIntentAction.CALL_ZRTP_FAILED")) {
            CallSession callSession = findCall(callManager, intent);

            if (callSession == null) {
                return;
            }

            ChannelInfo chInfo = callSession.getChannels().getChannel((ChannelType) intent.getSerializableExtra("callChannel"));
            // Only the failure cause text is stored on the channel before listeners are notified.
            chInfo.setZrtpFailureCause(intent.getStringExtra("cause"));

            callSession.notifyZrtpFailed();
        } else if (intent.getAction().equals("com.zoiperpremium.android.appCallbackIntentAction.CALL_NETWORK_REMOTE_STATISTICS_CHANGED")) {
            CallSession callSession = findCall(callManager, intent);

            if (callSession == null) {
                return;
            }

            // Remote statistics are always stored on the audio channel; any callChannel extra is
            // ignored here.
            ChannelInfo chInfo = callSession.getChannels().getChannel(ChannelType.E_CHANNEL_AUDIO);

            RemoteNetworkStatisticsDataParcel remoteNetworkStatisticsData = intent.getParcelableExtra("remoteNetworkStatisticsData");

            chInfo.setRemoteNetworkStatistics(remoteNetworkStatisticsData.getRemoteLostPackets(), remoteNetworkStatisticsData.getRemoteJitter(), remoteNetworkStatisticsData.getRemoteRoundTripTime(), remoteNetworkStatisticsData.getRemotePacketLossRate());
            callSession.notifyRemoteStatistics();
        } else if (intent.getAction().equals("com.zoiperpremium.android.appCallbackIntentAction.CALL_REMOTE_CODEC_LIST")) {
            CallSession callSession = findCall(callManager, intent);

            if (callSession == null) {
                return;
            }
            // A broadcast without the flag, or with it set to false, changes nothing.
            boolean isVideoCall = intent.getBooleanExtra("isVideoCall", false);

            if (isVideoCall) {
                if (CallFeatures.isVideoSupported()) {
                    // Video is enabled only when the feature is supported, but onVideoCallReady is
                    // still called for every video call, supported or not.
                    callSession.enableVideo(isVideoCall);
                }
                CallManager.getInstance().onVideoCallReady(callSession);
            }
        }
    }

    /**
     * Unregisters from the manager that the constructor used; after this call onReceive gets no
     * more broadcasts.
     */
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * Builds a new session from the callId, userId, peer and peer_number extras, together with the
     * account found for that userId and its call policy; adding the session to the manager is left
     * to the caller's factory.
     */
    private CallSession createCall(Context context, final Intent intent) {
        final String callId = intent.getStringExtra("callId");
        // A missing userId is looked up as account 0.
        final long userId = intent.getLongExtra("userId", 0);
        final String peer = intent.getStringExtra("peer");
        String peerNumber = intent.getStringExtra("peer_number");

        if (peerNumber == null) {
            // When no separate number is sent, the peer string doubles as the number.
            peerNumber = peer;
        }

        Account account = AccountSession.getInstance().findAccount(userId);

        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "createCallFromIntent, " +
                    "callId= " + callId +
                    ", userId= " + userId +
                    ", peer= " + peer +
                    ", peerNumber= " + peerNumber +
                    ", userObject= " + account);
        }

        return new CallSession(context, callId, peer, peerNumber, account, getCallPolicy(account));
    }

    private int getCallPolicy(Account account) {
        // Thin wrapper so the policy is always taken from the same account object passed to the
        // session.
        return CallPolicies.forAccount(account);
    }

    private CallSession findCall(CallManager callManager, Intent intent) {
        // Looks the session up by the callId extra; callers handle a null result, which the
        // manager gives when no call matches.
        return callManager.getCall(intent.getStringExtra("callId"));
    }
}
