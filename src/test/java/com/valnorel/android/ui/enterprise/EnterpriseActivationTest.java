/*
 * Tests enterprise activation with credentials the server refuses, from the form to the re-check
 * that runs later. It fills in the form, waits for the refusal dialog and checks the dialog text,
 * the certificate checker and the stored preferences. It then finds the CertReceiver alarm, fires
 * it with new credentials and waits again. Replies arrive off the main thread, so each wait idles
 * the main looper and sleeps in turns.
 */
package com.valnorel.android.ui.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valnorel.android.cert.CertReceiver;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

import valnorel.CertInfo;
import valnorel.CertManagerHolder;
import valnorel.CertStatus;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseActivationTest {

    @Test
    public void activationIsRefusedWithTheServersReason() {
        Robolectric.buildService(PollEventsService.class).create();
        EnterpriseActivity screen = Robolectric.buildActivity(EnterpriseActivity.class).setup().get();
        // The credential form is shown when the screen opens, before any activation.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_text_and_button_container).getVisibility());

        ((EditText) screen.findViewById(R.id.username_edit_text)).setText("company");
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("wrong");
        // The refusal reaches the screen later as a DialogFragment, not as a direct result of this
        // click.
        screen.findViewById(R.id.activate_button).performClick();

        // Polls up to 100 times, idling and then sleeping 50 ms, which is about 5 seconds. It
        // keeps any DialogFragment found among the screen's fragments.
        DialogFragment dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment) {
                    dialog = (DialogFragment) fragment;
                }
            }
        }
        assertNotNull(dialog);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.enterprise_activity_activation_result_failed_credentials),
                message.getText().toString());
        // A refusal leaves the checker inactive and stores the status FAILED, the server's reason
        // text and an empty un_info in the app preferences.
        assertFalse(CertManagerHolder.getCertChecker().isActive());
        assertEquals(CertStatus.FAILED.toString(), ValnorelApp.getInstance().getPrefs().getString("resp_status", ""));
        assertEquals("Incorrect username or password", ValnorelApp.getInstance().getPrefs().getString("resp_reason", ""));
        assertTrue(ValnorelApp.getInstance().getPrefs().getString("un_info", "").isEmpty());

        // The app schedules the periodic re-check (config 806 minutes); its alarm makes CertReceiver
        // ask again with the stored credentials, which the server refuses again.
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        // Searches the scheduled alarms for the one whose PendingIntent names CertReceiver; if
        // several match, the last one is kept.
        ShadowAlarmManager.ScheduledAlarm check = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms without a PendingIntent operation cannot target CertReceiver and are skipped.
            Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && intent.getComponent() != null
                    && CertReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                check = alarm;
            }
        }
        assertNotNull(check);
        // The repeat interval must be 1440 minutes, which is 86,400,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(1440), check.interval);
        // Saving new credentials before firing means the re-check sends these, and the server
        // refuses them too.
        new CertInfo().saveCredentials("company", "renewed");
        shadowOf(alarms).fireAlarm(check);
        // Polls up to 100 times at 50 ms while un_info is not empty.
        for (int i = 0; i < 100 && !ValnorelApp.getInstance().getPrefs().getString("un_info", "").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertTrue(ValnorelApp.getInstance().getPrefs().getString("un_info", "").isEmpty());
    }

    /**
     * An interrupted sleep becomes an AssertionError, so the test fails instead of going on with a
     * shorter wait.
     */
    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
