/*
 * Tests the UI that engine events produce: the account widget, the missed-call notification, the
 * certificate-error screen, the unlock message and the first-launch screen. The engine tests first
 * clear the shared call state with CallTestSupport.resetCalls. They then feed events in through
 * the VoipContext singleton and poll with CallTestSupport.waitFor, since the engine thread hands
 * its results to the main thread later. Results are read back through shadows of the application,
 * the notification manager and the widget manager, and through the CallManager and AppDatabase
 * singletons, which outlive a single test.
 */
package com.valnorel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsStandInProvider;
import com.valnorel.android.external.FirstLaunch;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import valnorel.Account;
import valnorel.AppDatabase;
import valnorel.CallManager;
import valnorel.CallTestSupport;
import valnorel.CertErrorTrigger;
import valnorel.TrustedCertificate;
import valnorel.VoipContext;

/**
 * The account widget, the missed-call notification, the certificate screen (at once, or from the
 * main screen after a call), the unlock message and the first-launch entry.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndNoticesTest {

    /**
     * The Robolectric application serves as the context for system services and, through its
     * shadow, as the queue of activities the app has started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives the drawable resource id the widget icon was created from, so the icon state can be
     * compared with R.drawable ids instead of images.
     */
    private static int iconOf(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.account_widget_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsTheAccountStateAndItsTapUnregisters() {
        // Clears calls left by other tests in the same JVM, so call state and the widget start
        // from a known point.
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the layout through ValnorelWidgetProvider, so the view already
        // reflects the account added just before.
        int widgetId = widgets.createWidget(ValnorelWidgetProvider.class, R.layout.valnorel_wedget_layout);
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Office", ((TextView) widget.findViewById(R.id.account_widget_name)).getText().toString());
        assertEquals(R.drawable.widget_account_registered, iconOf(widget));

        // The tap goes through the widget's own click handling. The wait fetches the view again on
        // each poll, so it reads the widget's latest update rather than the view held above.
        widget.findViewById(R.id.account_widget_icon).performClick();
        // The engine thread sets the state before it hands the change to the main thread.
        CallTestSupport.waitFor(() -> !account.isRegistered()
                && iconOf(widgets.getViewFor(widgetId)) == R.drawable.widget_account_not_registered);
    }

    @Test
    public void unansweredCallGivesMissedCallNotificationWhoseActionsMessageAndCallBack() throws Exception {
        // Registers a provider under ContactsContract.AUTHORITY before the call, so contacts
        // queries made while handling the call reach a registered provider.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        long callId = VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallTestSupport.waitForCall(3);
        // Hanging up a call that was never answered is what leaves the missed-call notification
        // with id 1 that the next lines wait for.
        VoipContext.getInstance().deliverHangup(callId);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        CallTestSupport.waitFor(() -> shadowOf(manager).getNotification(1) != null);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("300", notification.extras.getString(Notification.EXTRA_TEXT));

        // Past the call receiver's throttle interval.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The message action opens the compose screen (from the receiver's application context).
        notification.actions[1].actionIntent.send();
        // Runs the start of the compose screen that the message action posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Moves the clock past the throttle a second time, so the call-back action is not dropped
        // as too soon after the message action.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The call-back action dials the number from the notification, which is why the active
        // call must have "300" as its remote number.
        notification.actions[0].actionIntent.send();
        CallTestSupport.waitForCall(2);
        assertEquals("300", CallManager.getInstance().getActiveCall().getRemoteNumber());
        // Ends the call and waits until no call is left, so later tests find CallManager empty.
        CallManager.getInstance().getActiveCall().hangup();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void certificateErrorOpensScreenAndTrustStoresIt() throws Exception {
        CallTestSupport.resetCalls();
        // With no call in progress, the error opens the certificate screen at once.
        VoipContext.getInstance().deliverCertificateError("pbx.example.test", "CERT".getBytes("UTF-8"));
        // Peeks rather than takes, so the intent stays queued for building the screen below.
        CallTestSupport.waitFor(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && CertErrorActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Taking the queued intent builds the screen from exactly what the app started.
        CertErrorActivity screen = Robolectric.buildActivity(CertErrorActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.cert_error_trust).performClick();
        // Any matching entry is enough, because the database may already hold certificates stored
        // by other tests.
        boolean stored = false;
        for (TrustedCertificate certificate : AppDatabase.getInstance().getTrustedCertificates()) {
            stored |= "CERT".equals(certificate.getContent());
        }
        assertTrue(stored);
        // Trusting both stores the certificate and finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unlockMessageAndFirstLaunchOpen() {
        // The boolean extra makes the screen show the debug-mode text instead of its other
        // message.
        Intent intent = new Intent(app, UnlockMessageActivity.class).putExtra("EXTRA_SHOW_UNLOCK_DEBUG_MODE", true);
        UnlockMessageActivity unlock = Robolectric.buildActivity(UnlockMessageActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.unlock_message_debug_mode),
                ((TextView) unlock.findViewById(R.id.unlock_message_text)).getText().toString());
        // FirstLaunch only has to be created and set up without throwing.
        assertNotNull(Robolectric.buildActivity(FirstLaunch.class).setup().get());
    }

    @Test
    public void certificateErrorDuringACallWaitsForTheMainScreenAndDeclinedIsNotAskedAgain() throws Exception {
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        long callId = VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallTestSupport.waitForCall(3);
        // The error comes in while the incoming call is still live.
        VoipContext.getInstance().deliverCertificateError("sip.example.test", "CERT2".getBytes("UTF-8"));
        // During the call the error is queued in getCertErrors rather than opening a screen, so
        // the test waits for the queue instead of an activity.
        CallTestSupport.waitFor(() -> !VoipContext.getInstance().getCertErrors().isEmpty());
        VoipContext.getInstance().deliverHangup(callId);
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
        // After the hangup the queued error still opens nothing by itself; it waits for the main
        // screen.
        assertEquals(null, startedActivity(CertErrorActivity.class));

        // A plain Activity is enough to serve as the main screen that CertErrorTrigger starts
        // from.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        new CertErrorTrigger().trigger(main);
        Intent pending = startedActivity(CertErrorActivity.class);
        Robolectric.buildActivity(CertErrorActivity.class, pending).setup().get()
                .findViewById(R.id.cert_error_decline).performClick();
        // After a decline, the same trigger starts no screen, so a declined error is not asked
        // about again.
        new CertErrorTrigger().trigger(main);
        assertEquals(null, startedActivity(CertErrorActivity.class));
    }

    /**
     * Drains the started-activity queue until it meets an intent for the given class and returns
     * it, or returns null once the queue is empty. Every intent it passes over is consumed, so a
     * later call only sees activities started after this one.
     */
    private Intent startedActivity(Class<?> screen) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }
}
