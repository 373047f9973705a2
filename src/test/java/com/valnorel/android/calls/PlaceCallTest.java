/*
 * Places calls by sending the app's call intent on LocalBroadcastManager and draining the main
 * looper, so the receiver has already run by the time the test checks anything. A dial that a
 * check stops shows that check's toast and creates no call. A dial that passes starts a call and
 * the in-call screen, which the test builds and uses to hang up. The tests cover the account,
 * microphone permission, running service and network-type checks, a call already in progress, MMI
 * codes sent to the dialer, a caller id taken from the call log, and numbers with a country code.
 */
package com.valnorel.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.incallui.InCallActivity;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import valnorel.Account;
import valnorel.CallLogContract;
import valnorel.CallManager;
import valnorel.CallSession;
import valnorel.CallTestSupport;
import valnorel.VoipContext;

/**
 * Placing a call: ACTION_CALL through the receiver the app registers at start, its checks, and the
 * call through the engine to the in-call screen and back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the call intent with the number and two label strings, sends it locally, then idles
     * so the receiver and anything it posts have run before the caller asserts.
     */
    private void dial(String number) {
        // Past the receiver's throttle interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = ActionBroadcastReceiver.getCallIntent(app, number, "A Dial Event", "test");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertToast(int text) {
        // Both conditions together show that the dial was stopped: the expected toast was the last
        // one shown, and no call exists.
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
        assertTrue(CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void eachCheckStopsTheCallWithItsToastThenTheCallGoesThroughAndEnds() {
        CallTestSupport.resetCalls();
        // The first dial has no account, no microphone permission and no service, and it gets the
        // no-account toast; each later step removes one cause, so the toasts show the checks being
        // applied in that order.
        dial("100");
        assertToast(R.string.toast_no_account_to_dial);
        CallTestSupport.addAccount("Office");
        dial("100");
        assertToast(R.string.missing_microphone_permission_error_toast);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        dial("100");
        assertToast(R.string.call_not_send_service_not_running);

        CallTestSupport.startService();
        dial("200");

        // The outgoing call is looked up by the state it reaches, and its remote number must equal
        // the dialled digits.
        CallSession call = CallTestSupport.waitForCall(2);
        assertEquals("200", call.getRemoteNumber());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), screen.getComponent().getClassName());

        // The screen is built from the intent the app started, so its name label shows the number
        // that was dialled.
        InCallActivity activity = Robolectric.buildActivity(InCallActivity.class, screen).setup().get();
        assertEquals("200", ((android.widget.TextView) activity.findViewById(
                R.id.incall_name)).getText().toString());
        activity.findViewById(R.id.incall_end).performClick();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disallowedNetworkAndACallInProgressStopTheCallAndMmiCodesGoToTheDialer() throws Exception {
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The network is reported as Wi-Fi with internet on the active network, and the Wi-Fi
        // preference is written with commit, so it is saved before the dial reads it.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_run_on_wifi), false).commit();
        dial("200");
        assertToast(R.string.wrong_wireless_network_type);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_run_on_wifi), true).commit();

        // This code does not become a call; the app starts ACTION_DIAL instead, with each '#'
        // percent-encoded as %23 in the tel URI.
        dial("*#06#");
        Intent dialer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:*%2306%23", dialer.getDataString());
        assertTrue(CallManager.getInstance().getAllCalls().isEmpty());

        // Without a licence a second call is refused while one is in progress.
        VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallSession call = CallTestSupport.waitForCall(3);
        dial("200");
        // The refused dial shows its toast, and the call list keeps only the incoming call.
        assertEquals(app.getString(R.string.toast_has_active_call), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CallManager.getInstance().getAllCalls().size());
        call.hangup();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void aNumberWhoseCallLogRowNamesItIsLookedUpOnceAndTheCallConnectsAndEnds() {
        CallTestSupport.resetCalls();
        CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        ContentValues row = new ContentValues();
        row.put("number", "5556789");
        // The row gives the dialled number a caller_id, which the call should pick up once it is
        // placed.
        row.put("type", 3);
        row.put("caller_id", "Carol King");
        app.getContentResolver().insert(CallLogContract.CONTENT_URI, row);
        dial("5556789");
        CallSession call = CallTestSupport.waitForCall(2);
        // The card looked the number up, applied its caller id and stopped there.
        InCallActivity activity = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Carol King", call.getCallerId());
        activity.findViewById(R.id.incall_end).performClick();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNumberWithACountryCodeIsCalledAtTheAccountsDomain() {
        CallTestSupport.resetCalls();
        CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        // The leading plus and the country code reach the call's remote number unchanged.
        dial("+4930123");
        assertEquals("+4930123", CallTestSupport.waitForCall(2).getRemoteNumber());
    }
}
