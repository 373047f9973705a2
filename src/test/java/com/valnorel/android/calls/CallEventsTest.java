/*
 * Robolectric tests that send call-state broadcasts through LocalBroadcastManager to the receiver
 * registered by the running service. Each test resets the calls and starts the service first. The
 * tests then check the call states in CallManager, the ringtone, the call log entry, late transfer
 * events and audio channel updates that come from VoipContext callbacks. States and event ids are
 * asserted as raw numbers.
 */
package com.valnorel.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import valnorel.CallLogQuery;
import valnorel.CallSecurityLevel;
import valnorel.ChannelInfo;
import valnorel.ChannelType;
import valnorel.NetworkQualityLevel;
import valnorel.VoipContext;
import valnorel.CallManager;
import valnorel.CallSession;
import valnorel.CallTestSupport;

/**
 * The engine's call events, as VoipContext broadcasts them, move the calls through their states
 * (the receiver is the one the running service registers).
 */
@RunWith(RobolectricTestRunner.class)
public class CallEventsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startService() {
        CallTestSupport.resetCalls();
        CallTestSupport.startService();
    }

    /**
     * extras are name/value pairs and must have an even count, or reading extras[i + 1] overflows.
     * LocalBroadcastManager delivers on the main looper, so idle() makes the broadcast handled
     * before send returns.
     */
    private void send(int methodId, String callId, String... extras) {
        Intent intent = new Intent("com.zoiperpremium.android.appCallbackIntentAction.CALL_STATE_CHANGED");
        intent.putExtra("methodId", methodId);
        intent.putExtra("callId", callId);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int state(String callId) {
        // getCall returns null once a call has ended, so this only works on live calls.
        return CallManager.getInstance().getCall(callId).getState();
    }

    @Test
    public void incomingCallIsAnsweredHeldResumedAndLogged() {
        // Event 1 from peer 300 creates an incoming call, and the first tone played is the
        // supervisory ringtone.
        send(1, "11", "peer", "300");
        CallSession call = CallManager.getInstance().getIncomingCall();
        assertEquals("11", call.getId());
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());

        // Event 7 puts the call in state 2, event 3 moves it to state 6 with remote hold, and
        // event 5 brings it back to 2.
        send(7, "11");
        assertEquals(2, state("11"));
        send(3, "11");
        assertEquals(6, state("11"));
        assertTrue(call.isRemoteHeld());
        send(5, "11");
        assertEquals(2, state("11"));

        // After event 9 the call is gone from CallManager, but the CallSession object still holds
        // the end cause.
        send(9, "11", "cause", "Normal call clearing");
        assertNull(CallManager.getInstance().getCall("11"));
        assertEquals("Normal call clearing", call.getDisplayInfo().getDescription());
        // The ended call leaves one log row with number 300 and type 1.
        try (Cursor log = app.getContentResolver().query(new CallLogQuery(app, null).getContentUri(10),
                new String[] {"number", "type"}, null, null, null)) {
            assertTrue(log.moveToFirst());
            assertEquals("300", log.getString(0));
            assertEquals(1, log.getInt(1));
        }
    }

    @Test
    public void outgoingCallRingsAtFarEndOnceEvenWhenReportedTwice() {
        // Events 26 and 2 for the same id produce one call in state 4, not two calls.
        send(26, "21", "peer", "sip:400@pbx", "peer_number", "400");
        send(2, "21", "peer", "sip:400@pbx", "peer_number", "400");
        assertEquals(1, CallManager.getInstance().getAllCalls().size());
        assertEquals(4, state("21"));
        // Event 11 moves the call to state 7, and event 8 with a cause removes it.
        send(11, "21");
        assertEquals(7, state("21"));
        send(8, "21", "cause", "Busy Here");
        assertNull(CallManager.getInstance().getCall("21"));
    }

    @Test
    public void secondOutgoingCallBesideAnActiveOneIsPending() {
        send(1, "31", "peer", "300");
        send(7, "31");
        send(2, "32", "peer", "500");
        // A second outgoing call while call 31 is active gets state 5.
        assertEquals(5, state("32"));
        // Both calls are ended so that the test leaves no live call.
        send(9, "31");
        send(9, "32");
    }

    @Test
    public void transferEventsAfterTheCallEndedChangeNothing() {
        send(1, "51", "peer", "300");
        send(7, "51");
        send(13, "51", "transfer_name", "Bob", "transfer_number", "600");
        // Event 13 with a name and number puts the transfer request in state 1.
        assertEquals(1, CallManager.getInstance().getCall("51").getTransferRequest().getState());
        send(9, "51");
        // After the call has ended, events 13 and 14 do not create it again.
        send(13, "51", "transfer_name", "Bob", "transfer_number", "600");
        send(14, "51");
        assertNull(CallManager.getInstance().getCall("51"));
    }

    @Test
    public void engineMediaEventsUpdateTheCallsAudioChannel() {
        send(1, "41", "peer", "300");
        send(7, "41");
        // The engine callbacks take the numeric id 41, which addresses the call stored as "41".
        VoipContext.getInstance().onSecurityLevelChanged(41, ChannelType.E_CHANNEL_AUDIO,
                CallSecurityLevel.E_CALL_SECURITY_SDES_SRTP);
        VoipContext.getInstance().onCallNetworkQuality(41, ChannelType.E_CHANNEL_AUDIO,
                NetworkQualityLevel.E_NETWORK_QUALITY_GOOD);
        ChannelInfo audio = CallManager.getInstance().getCall("41").getChannels().getChannel(ChannelType.E_CHANNEL_AUDIO);
        // The channel updates arrive asynchronously, so the test waits until an icon type is set.
        CallTestSupport.waitFor(() -> audio.getIconType() != 0);
        assertEquals(CallSecurityLevel.E_CALL_SECURITY_SDES_SRTP, audio.getSecurityLevel());
        // The icon type is the quality's ordinal plus one.
        assertEquals(NetworkQualityLevel.E_NETWORK_QUALITY_GOOD.ordinal() + 1, audio.getIconType());
        send(9, "41");
    }
}
