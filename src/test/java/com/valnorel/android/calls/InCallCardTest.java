/*
 * Exercises the in-call screen by building InCallActivity from the intent the app starts for a
 * call, clicking its buttons and checking both its labels and the CallManager state. A contacts
 * provider is registered so that one caller's number resolves to a display name, while the other
 * number has no contact and shows as digits. The text helper returns an empty string for hidden
 * labels, so an assertion can tell a hidden label from a shown one. The second test recreates the
 * activity before the engine reports a failure, then checks that the new instance shows the
 * matching fragment.
 */
package com.valnorel.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.providers.contacts.ContactsStandInProvider;
import com.valnorel.android.incallui.InCallActivity;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import valnorel.Account;
import valnorel.CallManager;
import valnorel.CallSession;
import valnorel.CallTestSupport;
import valnorel.VoipContext;

/**
 * Incoming calls on the in-call card (a contact's name looked up): answering, hold, mute and
 * speaker, a second call holding the first, swapping them, both held, hanging up; a turned screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallCardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns an empty string for an INVISIBLE or GONE view, so a hidden label never matches a
     * name or number.
     */
    private static String text(InCallActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void incomingCallsAreAnsweredSwappedAndHungUp() throws Exception {
        // Registers the provider class under the contacts authority, so the contact inserted next
        // can be found by number.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Jane Doe");
        // parseId takes the new contact's id from the returned URI, and the phone row below uses
        // that id to link number 400 to the contact.
        long contactId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
        // Clearing the values lets the same object be reused, so the phone row carries only its
        // own columns.
        contact.clear();
        contact.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
        contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "400");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();

        VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallTestSupport.waitForCall(3);
        // The activity is built from the intent the app started for the incoming call, so it gets
        // the same extras the app put in.
        Intent screen = shadowOf(app).getNextStartedActivity();
        InCallActivity activity = Robolectric.buildActivity(InCallActivity.class, screen).setup().resume().get();
        // Number 300 has no contact, so the name label falls back to the number.
        assertEquals("300", text(activity, R.id.incall_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.incall_answer).getVisibility());

        activity.findViewById(R.id.incall_answer).performClick();
        CallTestSupport.waitForCall(2);
        assertEquals(View.GONE, activity.findViewById(R.id.incall_answer).getVisibility());
        activity.findViewById(R.id.incall_hold).performClick();
        CallTestSupport.waitForCall(6);
        activity.findViewById(R.id.incall_hold).performClick();
        // Hold toggles: the first click moves the call to state 6 and the second returns it to
        // state 2.
        CallTestSupport.waitForCall(2);
        AudioManager audio = app.getSystemService(AudioManager.class);
        activity.findViewById(R.id.incall_mute).performClick();
        activity.findViewById(R.id.incall_speaker).performClick();
        // Draining the looper runs any posted audio changes before AudioManager is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "400");
        CallTestSupport.waitForCall(3);
        // The new call is the one being shown, and its number matches the inserted contact, so the
        // card shows the display name with the number on the line below it.
        assertEquals("Jane Doe", text(activity, R.id.incall_name));
        assertEquals("400", text(activity, R.id.incall_number));
        activity.findViewById(R.id.incall_answer).performClick();
        // Answering the second call holds the first one, so the wait ends only when one call is
        // held and the other is active.
        CallTestSupport.waitFor(() -> CallManager.getInstance().getOnHoldCall() != null
                && CallManager.getInstance().getActiveCall() != null);
        // The active call is the primary, the held one the secondary.
        assertEquals("Jane Doe", text(activity, R.id.incall_name));
        assertTrue(text(activity, R.id.incall_secondary).contains("300"));

        activity.findViewById(R.id.incall_swap).performClick();
        // The active call can be briefly null during the swap, so the check guards against that
        // before reading the number.
        CallTestSupport.waitFor(() -> "300".equals(CallManager.getInstance().getActiveCall() == null
                ? null : CallManager.getInstance().getActiveCall().getRemoteNumber()));
        assertEquals("300", text(activity, R.id.incall_name));
        // With both held, the primary is the first and the secondary the other.
        activity.findViewById(R.id.incall_hold).performClick();
        // Hold on the active call leaves both calls held, which the test detects as no active call
        // at all.
        CallTestSupport.waitFor(() -> CallManager.getInstance().getActiveCall() == null);
        assertEquals("300", text(activity, R.id.incall_name));
        assertTrue(text(activity, R.id.incall_secondary).contains("Jane Doe"));
        activity.findViewById(R.id.incall_hold).performClick();
        // Another hold click resumes one of the held calls, so the end button below has an active
        // call to hang up.
        CallTestSupport.waitFor(() -> CallManager.getInstance().getActiveCall() != null);

        activity.findViewById(R.id.incall_end).performClick();
        // The held call is read straight after the end click, while it is still in the list.
        CallSession held = CallManager.getInstance().getOnHoldCall();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().size() == 1);
        CallSession.of(held).hangup();
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
        // Once the last call is gone, the screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turnedScreenAloneHearsTheCall() throws Exception {
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        long callId = VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallTestSupport.waitForCall(3);
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Turning the phone replaces the screen; the engine then reports that ZRTP failed.
        screen.recreate();
        // The failure is reported after recreate, so the fragment has to appear on the new
        // instance, which screen.get() returns.
        VoipContext.getInstance().onZrtpFailed(callId, 1);
        CallTestSupport.waitFor(() -> screen.get().getSupportFragmentManager()
                .findFragmentByTag("ZrtpNegotiationFailedFragment") != null);
        VoipContext.getInstance().hangupCall(callId);
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }
}
