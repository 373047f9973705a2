/*
 * Holds one call's identity, its numeric state and its flags, and relays in both directions
 * between the app and the engine. hangup, release, hold and unhold pass the call id, parsed as a
 * long, to VoipContext. setState, setOnHold and the notify methods fan changes out to five
 * listener lists. State changes go through setState so that state listeners receive the old value
 * and the incoming flag is kept. hangup makes CallManager see state 8 before the engine is asked
 * to end the call.
 */
package valnorel;

import android.content.Context;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One call as the app sees it. The state classes move it through its states; its actions go to the
 * engine, which answers with call events.
 * States: 0 new, 2 active, 3 incoming, 4 dialing, 5 dialing beside other calls, 6 held (by either
 * side), 7 ringing at the far end, 8 hanging up, 9 active with early media, 10 disconnected.
 */
public class CallSession implements ActiveCall {

    /**
     * Receives the state the call left; the new state is read back with getState.
     */
    public interface CallStateListener {
        void onCallStateChanged(int oldState);
    }

    /**
     * Called only when the local hold flag actually flips, with its new value.
     */
    public interface CallOnHoldListener {
        void onHoldChanged(boolean isOnHold);
    }

    /**
     * Quality or statistics of the call changed.
     */
    public interface CallInfoListener {
        void refreshQualityIcon();
    }

    /**
     * Recording of the call started or stopped.
     */
    public interface CallRecordingListener {
        void onRecordingChanged();
    }

    /**
     * notifyZrtpSuccess calls refreshSecurityIcon and then showZrtpConfirmDialog on each listener,
     * while notifyZrtpFailed calls only showZrtpFailure.
     */
    public interface CallSecurityListener {
        void refreshSecurityIcon();

        void showZrtpConfirmDialog();

        void showZrtpFailure();
    }

    private static final String TAG = "CallSession";

    private final Context context;
    private final String id;
    private final String peer;
    private final String peerNumber;
    private final Account account;
    private final int policy;
    /**
     * Final and created with the call, so a holder fetched from getChannels stays the same object
     * for the call's whole life.
     */
    private final ChannelHolder channels = new ChannelHolder();
    private final TransferRequest transferRequest = new TransferRequest();
    /**
     * Stopped by both hangup and terminate before the state moves to a terminal value.
     */
    private final ToneRunner ringtone = new ToneRunner(2);

    /**
     * Volatile, so getState and the is* checks on another thread see the latest value written by
     * setState.
     */
    private volatile int state;
    private boolean onHold;
    /**
     * Changed only through setRemoteHeld, which tells no listener, unlike onHold.
     */
    private boolean remoteHeld;
    /**
     * Raised by hold before the engine request and lowered again only if that request throws.
     */
    private boolean holdRequested;
    private boolean ringingHandled;
    private boolean transferred;
    /**
     * Sticky: setState sets it on any move to 3 and never clears it, so wasIncoming stays true
     * after the call is answered or ends.
     */
    private boolean incomingCall;
    private boolean video;
    private boolean earlyMedia;
    private int slot;
    /**
     * Never null, because setCallerId turns null into an empty string.
     */
    private String callerId = "";
    private Date startTime;
    private AudioCodec audioCodec;
    private CallDisplayInfo displayInfo = new CallDisplayInfo(0);

    /**
     * Copy-on-write lists iterate over a snapshot, so a listener that removes itself inside a
     * callback does not break the notify loop.
     */
    private final List<CallStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<CallOnHoldListener> onHoldListeners = new CopyOnWriteArrayList<>();
    private final List<CallInfoListener> infoListeners = new CopyOnWriteArrayList<>();
    private final List<CallRecordingListener> recordingListeners = new CopyOnWriteArrayList<>();
    private final List<CallSecurityListener> securityListeners = new CopyOnWriteArrayList<>();

    /**
     * A new call starts in state 0 with every flag false. peerNumber may be null, which
     * getRemoteNumber treats as empty.
     */
    public CallSession(Context context, String id, String peer, String peerNumber, Account account, int policy) {
        this.context = context;
        this.id = id;
        this.peer = peer;
        this.peerNumber = peerNumber;
        this.account = account;
        this.policy = policy;
    }

    /**
     * Returns the very same object; no copy is made.
     */
    public static CallSession of(CallSession call) {
        return call;
    }

    /**
     * Compares by id, not identity. Two nulls match, a null and a non-null do not, and two
     * separate sessions with equal ids count as the same call.
     */
    public static boolean isSameCall(CallSession a, CallSession b) {
        return a == null ? b == null : b != null && a.id.equals(b.id);
    }

    /**
     * Accounts are compared by reference. Two null calls match through a == b, while one null
     * never matches.
     */
    public static boolean isSameAccount(CallSession a, CallSession b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.account == b.account;
    }

    /**
     * Hanging up (8) already counts as terminal, the same as disconnected (10).
     */
    public static boolean isTerminalState(int state) {
        return state == 8 || state == 10;
    }

    public String getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    /**
     * Sets the state and tells the state listeners the old one.
     */
    public void setState(int newState) {
        // The old value is read first so it can be handed to listeners. Listeners fire only on a
        // real change, but the incoming flag is updated even when the same state is set again.
        int oldState = state;
        state = newState;
        incomingCall |= newState == 3;
        if (oldState != newState) {
            for (CallStateListener listener : stateListeners) {
                listener.onCallStateChanged(oldState);
            }
        }
    }

    /**
     * 3 conference, 2 video, 1 audio.
     */
    public int getMediaState() {
        // isConference is checked first and returns false here, so the result is only 2 (video) or
        // 1 (audio).
        return isConference() ? 3 : video ? 2 : 1;
    }

    public String getSipAddress() {
        return peer;
    }

    public String getNumber() {
        return peerNumber;
    }

    /**
     * The user part of the number: "sip:100@host" gives "100".
     */
    public String getRemoteNumber() {
        // A null number gives an empty result. Example: "sips:200@host" loses everything up to the
        // first colon, giving "200@host", and then "200". "@host" is returned whole, because at >
        // 0 fails for index 0. Only a leading sip: or sips: is stripped, so "tel:123" stays as it
        // is.
        String number = peerNumber != null ? peerNumber : "";
        if (number.startsWith("sip:") || number.startsWith("sips:")) {
            number = number.substring(number.indexOf(':') + 1);
        }
        int at = number.indexOf('@');
        return at > 0 ? number.substring(0, at) : number;
    }

    public Account getAccount() {
        return account;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId != null ? callerId : "";
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public CallDisplayInfo getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(CallDisplayInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    public TransferRequest getTransferRequest() {
        return transferRequest;
    }

    public boolean hasTransferRequest() {
        return transferRequest.getState() != 0;
    }

    public ChannelHolder getChannels() {
        return channels;
    }

    public ToneRunner getRingtone() {
        return ringtone;
    }

    public boolean isConference() {
        // The engine reports each call on its own line; no call here is a conference.
        return false;
    }

    public boolean isConnected() {
        // Active (2), active with early media (9) and held (6) count as connected; hanging up (8)
        // does not.
        return state == 2 || state == 9 || state == 6;
    }

    public boolean isIncoming() {
        // True only while the state is 3; after answering, use wasIncoming.
        return state == 3;
    }

    /**
     * The call came from the far end.
     */
    public boolean wasIncoming() {
        return incomingCall;
    }

    public boolean isOutgoing() {
        // Covers dialing (4), dialing beside other calls (5) and ringing at the far end (7).
        return state == 4 || state == 5 || state == 7;
    }

    public boolean isVideo() {
        return video;
    }

    public void enableVideo(boolean enable) {
        video = enable;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        // The guard keeps a repeated call with the same value from notifying listeners.
        if (this.onHold != onHold) {
            this.onHold = onHold;
            for (CallOnHoldListener listener : onHoldListeners) {
                listener.onHoldChanged(onHold);
            }
        }
    }

    public boolean isRemoteHeld() {
        return remoteHeld;
    }

    public void setRemoteHeld(boolean remoteHeld) {
        this.remoteHeld = remoteHeld;
    }

    /**
     * A call this app asked to hold, until the engine reports it unheld.
     */
    public boolean isHoldRequested() {
        return holdRequested;
    }

    public void setHoldRequested(boolean holdRequested) {
        this.holdRequested = holdRequested;
    }

    /**
     * The user answered the ringing call.
     */
    public boolean isRingingHandled() {
        return ringingHandled;
    }

    public void setRingingHandled(boolean ringingHandled) {
        this.ringingHandled = ringingHandled;
    }

    public boolean isTransferredCall() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }

    public boolean isEarlyMedia() {
        return earlyMedia;
    }

    public void setEarlyMedia(boolean earlyMedia) {
        this.earlyMedia = earlyMedia;
    }

    public AudioCodec getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(AudioCodec audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * A call that replaces this one (an attended transfer), on the same account.
     */
    public CallSession createChild(String newId, String newPeer, String newPeerNumber) {
        // A null new number falls back to the new peer address, so the child's getNumber never
        // returns null unless newPeer is null too.
        return new CallSession(context, newId, newPeer, newPeerNumber != null ? newPeerNumber : newPeer, account, policy);
    }

    /**
     * Ends the call on the user's request: it shows as hanging up until the engine clears it.
     */
    public void hangup() {
        // The ringtone stops first. State 8 is then set and handed to CallManager, so the call
        // shows as hanging up before release asks the engine to end it.
        ringtone.stop();
        setState(8);
        CallManager.getInstance().updateCall(this);
        release();
    }

    /**
     * Ends the call in the engine.
     */
    public void release() {
        // hangupCall takes the id as a long, so the id must be a decimal number. An engine refusal
        // is only logged and leaves the state unchanged.
        try {
            VoipContext.getInstance().hangupCall(Long.parseLong(id));
        } catch (AccountException e) {
            Logger.error(TAG, "hangup failed: " + e.getMessage());
        }
    }

    /**
     * Marks the call ended here, without asking the engine.
     */
    public void terminate() {
        // Unlike hangup, neither CallManager nor the engine is told; only the state listeners hear
        // the move to 10.
        ringtone.stop();
        setState(10);
    }

    public void hold() {
        // onHold is not touched here; it changes only when setOnHold is called, per the class
        // comment after the engine's event.
        holdRequested = true;
        try {
            VoipContext.getInstance().holdCall(Long.parseLong(id));
        } catch (AccountException e) {
            holdRequested = false;
            Logger.error(TAG, "hold failed: " + e.getMessage());
        }
    }

    public void unhold() {
        try {
            // holdRequested is not cleared here. Per isHoldRequested, it stays set until the
            // engine reports the call unheld.
            VoipContext.getInstance().unholdCall(Long.parseLong(id));
        } catch (AccountException e) {
            Logger.error(TAG, "unhold failed: " + e.getMessage());
        }
    }

    public void addStateListener(CallStateListener listener) {
        // The contains check keeps a listener from being added twice, so it is told once per
        // event; each add method below does the same.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void addOnHoldListener(CallOnHoldListener listener) {
        if (!onHoldListeners.contains(listener)) {
            onHoldListeners.add(listener);
        }
    }

    public void addCallInfoListener(CallInfoListener listener) {
        if (!infoListeners.contains(listener)) {
            infoListeners.add(listener);
        }
    }

    public void addRecordingListener(CallRecordingListener listener) {
        if (!recordingListeners.contains(listener)) {
            recordingListeners.add(listener);
        }
    }

    public void addSecurityListener(CallSecurityListener listener) {
        if (!securityListeners.contains(listener)) {
            securityListeners.add(listener);
        }
    }

    /**
     * Drops the listener from each of the lists above it was added to.
     */
    public void removeListeners(Object listener) {
        // Takes Object because one listener may implement several of the interfaces. Removing from
        // a list that never held it does nothing.
        stateListeners.remove(listener);
        onHoldListeners.remove(listener);
        infoListeners.remove(listener);
        recordingListeners.remove(listener);
        securityListeners.remove(listener);
    }

    public void notifyRecordingChanged() {
        for (CallRecordingListener listener : recordingListeners) {
            listener.onRecordingChanged();
        }
    }

    public void notifyQualityChanged() {
        for (CallInfoListener listener : infoListeners) {
            listener.refreshQualityIcon();
        }
    }

    /**
     * Statistics from either side surface only as a quality refresh, since CallInfoListener has no
     * separate statistics callback.
     */
    public void notifyStatisticsChanged() {
        notifyQualityChanged();
    }

    public void notifyRemoteStatistics() {
        notifyQualityChanged();
    }

    public void notifySecurityChanged() {
        for (CallSecurityListener listener : securityListeners) {
            listener.refreshSecurityIcon();
        }
    }

    public void notifyZrtpSuccess() {
        for (CallSecurityListener listener : securityListeners) {
            listener.refreshSecurityIcon();
            listener.showZrtpConfirmDialog();
        }
    }

    public void notifyZrtpFailed() {
        for (CallSecurityListener listener : securityListeners) {
            listener.showZrtpFailure();
        }
    }

    @Override
    public void onAudioThreadStatistics(long inputTotalCount, long inputOverrunCount25ms,
            long inputOverrunCount50ms, long outputTotalCount, long outputOverrunCount25ms,
            long outputOverrunCount50ms) {
        // The counters are only logged, and only while DebugFlags is enabled. The format prints
        // input then output, each as overruns over 25 ms, overruns over 50 ms, then the total.
        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, Logger.format("call %s audio overruns in %d/%d/%d out %d/%d/%d", id,
                    inputOverrunCount25ms, inputOverrunCount50ms, inputTotalCount,
                    outputOverrunCount25ms, outputOverrunCount50ms, outputTotalCount));
        }
    }

    @Override
    public String toString() {
        return "CallSession{id=" + id + ", state=" + state + ", peer=" + peer + "}";
    }
}
