/*
 * Checks SIP messages and the voicemail badge end to end, from the engine context calls through to
 * the main screen. setUp gives each test a clean start: no calls, no accounts, no threads, a
 * contacts provider and one account. launch builds MainActivity, waits out the splash, and
 * switches the pager to a tab. Message tests then wait for the notification, open a thread from
 * the list and send a reply. The last test calls the action receiver directly and checks which
 * extras the started intent carries.
 */
package com.valnorel.android.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.CallTestSupport.waitFor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.providers.contacts.ContactsStandInProvider;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.msg.transaction.MessagingNotification;
import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.valnorel.android.ui.MainActivity;
import com.zoiperpremium.android.app.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorel.Account;
import valnorel.CallTestSupport;
import valnorel.MessagingContract.ThreadTable;
import valnorel.TabFactory;
import valnorel.VoipContext;

/**
 * Issue 14: SIP messages and the voicemail indicator, from the engine to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Account account;

    @Before
    public void setUp() {
        CallTestSupport.resetCalls();
        CallTestSupport.removeAccounts();
        // Deleting every thread before each test means the conversation list below holds only this
        // test's thread.
        app.getContentResolver().delete(ThreadTable.THREADS_URI, null, null);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        account = CallTestSupport.addAccount("chat");
    }

    private static MainActivity launch(int tabId) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash keeps the startup flow for a second on its background thread.
        Thread.sleep(1200);
        // Idling after the real-time sleep runs whatever the splash posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(TabFactory.getIndexForId(tabId), false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void receivedMessageIsListedNotifiedAndAnsweredFromItsThread() throws Exception {
        VoipContext.getInstance().deliverMessage(account.getUserId(), "bob", "Bob", "text/plain", "hello");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        int notice = MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID;
        // The wait ends once a notification exists under the new-message id.
        waitFor(() -> shadowOf(notifications).getNotification(notice) != null);

        MainActivity main = launch(104);
        ListView threads = main.findViewById(R.id.conversation_list);
        assertEquals(1, threads.getCount());
        View row = threads.getChildAt(0);
        assertEquals("bob", text(row, R.id.conversation_recipient));
        assertEquals("hello", text(row, R.id.conversation_snippet));
        // The row shows the sender's address, the message text as snippet, and an unread count of
        // 1.
        assertEquals("1", text(row, R.id.conversation_unread));

        threads.performItemClick(row, 0, threads.getItemIdAtPosition(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        ComposeMessageActivity thread = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get();
        ListView messages = thread.findViewById(R.id.compose_messages);
        assertEquals(1, messages.getCount());
        // Opening the thread clears the new-message notification.
        assertNull(shadowOf(notifications).getNotification(notice));

        ((EditText) thread.findViewById(R.id.compose_body)).setText("hi bob");
        thread.findViewById(R.id.compose_send).performClick();
        // The wait ends when the reply is the second row and its status label reads as sent.
        waitFor(() -> messages.getCount() == 2 && messages.getChildAt(1) != null
                && thread.getString(R.string.message_status_sent).equals(text(messages.getChildAt(1), R.id.message_status)));
        assertEquals("hi bob", text(messages.getChildAt(1), R.id.message_body));
    }

    @Test
    public void voicemailCountShowsOnTheDialFabBadge() throws Exception {
        MainActivity main = launch(101);
        TextView badge = main.findViewById(R.id.fab_button_voicemail_indicator);
        // The second argument, 2, is the count the badge shows.
        VoipContext.getInstance().deliverMessagesWaiting(account.getUserId(), 2, 1, 0, 0, "");
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        // The badge is for the dialling tabs only.
        ((ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(TabFactory.getIndexForId(104), false);
        shadowOf(Looper.getMainLooper()).idle();
        // After switching to tab 104 the badge is GONE again.
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** A number's "send message" opens its thread when it has one, else a new message to it. */
    @Test
    public void sendMessageActionOpensTheNumbersThread() {
        CallTestSupport.startService();
        long thread = ThreadTable.getOrCreateThreadId("carol", account.getAccountId());
        // The receiver is built directly and onReceive is called on it, so no broadcast
        // registration is involved.
        ActionBroadcastReceiver receiver = new ActionBroadcastReceiver(app);
        // For a number with an existing thread, the started intent carries thread_id; a number
        // with no thread gets an address extra instead.
        assertEquals(thread, sendMessageTo(receiver, "carol").getLongExtra("thread_id", 0));
        assertEquals("dave", sendMessageTo(receiver, "dave").getStringExtra("address"));
    }

    private Intent sendMessageTo(ActionBroadcastReceiver receiver, String number) {
        // Past the receiver's throttle interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        receiver.onReceive(app, ActionBroadcastReceiver.getSendMessageIntent(app, number));
        return shadowOf(app).getNextStartedActivity();
    }
}
