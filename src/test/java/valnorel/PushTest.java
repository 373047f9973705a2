package valnorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.CallTestSupport.waitFor;

import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.providers.contacts.ContactsStandInProvider;
import com.google.firebase.messaging.RemoteMessage;
import com.valnorel.android.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Issue 13: a push delivered to the app's messaging service, and the push setup of the accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Account account;

    @Before
    public void setUp() {
        CallTestSupport.resetCalls();
        CallTestSupport.removeAccounts();
        service().onNewToken("token-1");
        account = CallTestSupport.addAccount("push", true);
    }

    private static PushMessagingService service() {
        return Robolectric.buildService(PushMessagingService.class).create().get();
    }

    private static void push(String data) {
        service().onMessageReceived(new RemoteMessage.Builder("push@fcm").addData("data", data).build());
    }

    private UserRegistry.User user() {
        Account current = AccountSession.getInstance().getAccount(account.getAccountId());
        return current == null || !current.isUsable() ? null : UserRegistry.getInstance().getUser(current.getUserId());
    }

    @Test
    public void registerPushMovesTheAccountToTheNewProxyWithItsPushSetup() {
        UserRegistry.User before = user();
        assertEquals("token-1;pn-type=fcm", before.customHeaders.get("X-Push-Token"));
        assertEquals("UDP:pbx.example.test", before.customHeaders.get("X-Push"));
        assertEquals("no", before.customHeaders.get("X-RTP-Relay"));

        push("{\"version\":1,\"events\":[{\"event\":\"REGISTER\",\"proxy\":\"push.example:5061?transport=tls\","
                + "\"to\":\"1001@pbx.example.test\",\"extra-header\":\"call-1\"}]}");
        waitFor(() -> user() != null && user() != before);
        UserRegistry.User after = user();
        assertEquals(Collections.singletonList("push.example:5061"), after.pushProxies);
        assertEquals(TransportType.E_TRANSPORT_TLS, after.pushTransport);
        assertEquals("call-1", after.customHeaders.get("X-Zx"));
        // The stored push configuration keeps the move for the next registrations.
        FeatureConfig stored = AppDatabase.getInstance().getAccountConfig(account.getAccountId())
                .getPushFeature(AccountConfig.FeatureType.PUSH_NOTIFICATIONS);
        assertEquals("push.example:5061", stored.getPrimaryServer().getHost());
    }

    @Test
    public void defaultPushProxyPortFollowsTheDefaultTransport() {
        PushUtils.setDefaultPushTransport(TransportType.E_TRANSPORT_TLS.toString());
        assertEquals("push.service.example:443", PushUtils.createPushProxyServer().getPrimaryServer().getHost());
        PushUtils.setDefaultPushTransport(TransportType.E_TRANSPORT_TCP.toString());
        assertEquals("push.service.example:80", PushUtils.createPushProxyServer().getPrimaryServer().getHost());
    }

    /**
     * An INVITE moves the account (with no push proxy stored yet) to its proxy and waits for the
     * call; the pushes that come meanwhile queue (a retry of a queued fid dropped) and run by
     * priority once the call ended and the account is back without a proxy.
     */
    @Test
    public void inviteWaitsForTheCallThenQueuedEventsRunByPriority() throws Exception {
        push("{\"version\":1,\"events\":[{\"event\":\"INVITE\",\"proxy\":\"invite.example:5061?transport=tls\","
                + "\"from\":\"300@example\",\"to\":\"1001@pbx.example.test\"}]}");
        waitFor(() -> proxies().equals(Collections.singletonList("invite.example:5061")));
        push(register("low.example:5060", "", "f1", 1));
        push(register("high.example:5060", "", "", 5));
        push(register("retry.example:5060", "", "f1", 0));
        push("not a payload");
        assertEquals(Collections.singletonList("invite.example:5061"), proxies());

        CallTestSupport.startService();
        long call = VoipContext.getInstance().deliverIncomingCall(user().id, "300");
        CallTestSupport.waitForCall(3);
        VoipContext.getInstance().deliverHangup(call);
        waitFor(() -> proxies().equals(Collections.singletonList("low.example:5060")));
    }

    private static String register(String proxy, String to, String fid, int priority) {
        return "{\"version\":1,\"events\":[{\"event\":\"REGISTER\",\"proxy\":\"" + proxy + "\",\"to\":\"" + to
                + "\",\"fid\":\"" + fid + "\",\"priority\":" + priority + "}]}";
    }

    private java.util.List<String> proxies() {
        UserRegistry.User user = user();
        return user == null ? Collections.emptyList() : user.pushProxies;
    }

    /**
     * The main screen prompts for the missing token until OK is pressed; a token Firebase gives
     * later re-registers the push accounts with it, and then no prompt is due.
     */
    @Test
    public void missingTokenIsPromptedUntilConfirmedAndANewTokenReRegisters() throws Exception {
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        service().onNewToken("");
        DialogFragment prompt = promptOf(launchMain());
        assertFalse(prompt.isCancelable());
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(promptOf(launchMain()));

        service().onNewToken("token-2");
        waitFor(() -> user() != null && "token-2;pn-type=fcm".equals(user().customHeaders.get("X-Push-Token")));
        // A push account with a token keeps the prompt away even when it is armed again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        InvalidPushTokenUtils.enableInvalidPushToken(prefs);
        assertFalse(InvalidPushTokenUtils.shouldShowInvalidPushToken(prefs));
    }

    private static MainActivity launchMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash keeps the startup flow for a second on its background thread.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static DialogFragment promptOf(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MissingPushTokenDialogController");
    }
}
