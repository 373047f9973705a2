/*
 * Drives a VoIP call through cellular phone states and Bluetooth headset events, all fed in
 * through Robolectric shadows of the system services. Each test resets calls, adds an account,
 * starts the service and delivers an incoming call through the engine context. It then changes the
 * telephony call state or sends headset broadcasts, and waits on CallTestSupport until the call
 * reaches the expected state. Each test ends by hanging up and waiting for the call list to be
 * empty.
 */
package com.valnorel.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import com.valnorel.android.phone.ValnorelApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import valnorel.Account;
import valnorel.CallManager;
import valnorel.CallSession;
import valnorel.CallTestSupport;
import valnorel.VoipContext;

/**
 * A cellular call holds and resumes the VoIP call, a cellular call ringing during it plays the
 * waiting tone; a Bluetooth headset takes the call audio and its button answers and hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class CellularAndHeadsetTest {

    /**
     * Shared by every test to look up system services and to send broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cellularCallHoldsAndResumesTheVoipCall() throws Exception {
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Switched off and on again now that the phone permission is granted.
        ValnorelApp.getInstance().setServiceEnabled(false);
        // Draining the main looper after each switch lets the disabling work finish before
        // enabling starts, so the service restarts with the permission in place.
        shadowOf(Looper.getMainLooper()).idle();
        ValnorelApp.getInstance().setServiceEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The returned id lets the test answer through the engine instead of through the in-call
        // screen.
        long callId = VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallTestSupport.waitForCall(3);
        VoipContext.getInstance().answerCall(callId);
        // waitForCall returns the session once a call reaches the given state; this one is the
        // answered call that the cellular checks act on.
        CallSession call = CallTestSupport.waitForCall(2);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        // Only the last played tone is checked, so any tones played earlier in the run do not
        // affect the result.
        assertEquals(ToneGenerator.TONE_SUP_CALL_WAITING,
                ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "555");
        // Going off-hook on the cellular line moves the VoIP call to state 6, and returning to
        // idle brings it back to state 2, the state it had after answering.
        CallTestSupport.waitFor(() -> call.getState() == 6);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "555");
        CallTestSupport.waitFor(() -> call.getState() == 2);
        call.hangup();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void headsetTakesTheAudioAndItsButtonAnswersThenHangsUp() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The headset proxy, its single connected device and the adapter registration are all set
        // up before the service starts, so the headset is already connected when the call arrives.
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        // The device class is built by reflection from the wearable-headset constant and attached
        // to the device before the device is added to the proxy.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        shadowOf(proxy).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);

        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallTestSupport.waitForCall(3);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Because a headset is connected, SCO audio is switched on as soon as the call arrives,
        // before it is answered.
        assertTrue(audio.isBluetoothScoOn());

        // A transition from audio connected to audio disconnected acts as the headset button; the
        // same intent answers the ringing call the first time and hangs it up the second time.
        Intent button = new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        app.sendBroadcast(button);
        CallTestSupport.waitForCall(2);
        app.sendBroadcast(button);
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void headsetGoneWithinTwoSecondsOfConnectingTakesNoAudio() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The proxy has no connected devices here, so only the broadcasts below report a headset.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallSession call = CallTestSupport.waitForCall(3);

        // A connect carrying a device is followed at once by a disconnect with no device, well
        // inside the two-second window.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        // Advancing the main looper three seconds runs any work delayed up to that point, so the
        // assertion sees the audio state after the window has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(app.getSystemService(AudioManager.class).isBluetoothScoOn());
        call.hangup();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }
}
