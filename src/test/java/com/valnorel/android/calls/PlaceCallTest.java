package com.valnorel.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.incallui.InCallActivity;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import valnorel.CallManager;
import valnorel.CallSession;
import valnorel.CallTestSupport;

/**
 * Placing a call: ACTION_CALL through the receiver the app registers at start, its checks, and the
 * call through the engine to the in-call screen and back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void dial(String number) {
        // Past the receiver's throttle interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = ActionBroadcastReceiver.getCallIntent(app, number, "A Dial Event", "test");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
        assertTrue(CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void eachCheckStopsTheCallWithItsToastThenTheCallGoesThroughAndEnds() {
        CallTestSupport.resetCalls();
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

        CallSession call = CallTestSupport.waitForCall(2);
        assertEquals("200", call.getRemoteNumber());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), screen.getComponent().getClassName());

        InCallActivity activity = Robolectric.buildActivity(InCallActivity.class, screen).setup().get();
        assertEquals("200", ((android.widget.TextView) activity.findViewById(
                R.id.incall_name)).getText().toString());
        activity.findViewById(R.id.incall_end).performClick();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
