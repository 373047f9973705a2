/*
 * Robolectric tests that open the account settings screens through SettingsScreens.open, using
 * screen number 111 for SIP and 112 for IAX, with an account_id extra. The tests change
 * preferences by tapping them and typing into their dialogs, then leave with back and check both
 * the database record and the engine's user. storeRegisteredAccount saves an account built by
 * AccountBuilder and refreshes the engine, and waitForEngine gives the engine thread time to
 * answer. The user's registrations counter is captured before each edit, so a test can tell
 * whether saving registered the account again. Sub screens such as number rewriting and codecs are
 * started for result; the tests run them as separate activities and feed their result intent back
 * with receiveResult before leaving the account screen.
 */
package com.valnorel.android.preferences;

import static com.valnorel.android.preferences.SettingsScreens.dialog;
import static com.valnorel.android.preferences.SettingsScreens.enterText;
import static com.valnorel.android.preferences.SettingsScreens.fragment;
import static com.valnorel.android.preferences.SettingsScreens.idle;
import static com.valnorel.android.preferences.SettingsScreens.open;
import static com.valnorel.android.preferences.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import valnorel.StoredAccount;
import valnorel.AppDatabase;
import valnorel.AccountBuilder;
import valnorel.EngineAccountManager;
import valnorel.AccountSession;
import valnorel.CallTestSupport;
import valnorel.CodecItem;
import valnorel.NumberPrefix;
import valnorel.ProtocolType;
import valnorel.TransportType;
import valnorel.UserRegistry;
import valnorel.VoipContext;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Test
    public void editingASipAccountStoresItAndRegistersItAgain() throws Exception {
        // registrations is read before any edit, so saving must add exactly one registration.
        int id = storeRegisteredAccount(ProtocolType.PROTO_SIP);
        UserRegistry.User user = VoipContext.getInstance().getUser(AccountSession.getInstance().getUserId(id));
        int registrations = user.registrations;

        // Screen number 111 opens the SIP account screen for the account given in account_id.
        ActivityController<ValnorelPreferenceActivityContainer> sip = open(111, new Intent().putExtra("account_id", id));
        PreferenceFragmentCompat fragment = fragment(sip);
        // These are the values an account built by storeRegisteredAccount shows before any edit.
        assertEquals("NO", listValue(fragment, R.string.pref_key_use_stun));
        assertEquals("rfc2833", listValue(fragment, R.string.pref_key_dtmf_style));
        assertEquals("default", listValue(fragment, R.string.pref_key_subscribe_mwi));
        tap(fragment, fragment.getString(R.string.pref_key_password));
        // enterText types into the open preference dialog and presses its positive button, which
        // stores the text in the preference.
        enterText(fragment, "secret2", R.id.positive);
        tap(fragment, fragment.getString(R.string.pref_key_host));
        enterText(fragment, "127.0.0.1", R.id.positive);
        tap(fragment, fragment.getString(R.string.pref_key_authentication_user));
        enterText(fragment, "auth1", R.id.positive);
        tap(fragment, fragment.getString(R.string.pref_key_transport_type));
        AlertDialog transports = (AlertDialog) dialog(fragment).getDialog();
        // Item 1 of the transport list is expected to be TCP, as the stored transport checked
        // below shows.
        shadowOf(transports.getListView()).performItemClick(1);
        idle();
        // Pressing back triggers the save and re-registration; waitForEngine then lets the engine
        // apply them.
        sip.get().onBackPressed();
        waitForEngine();

        StoredAccount stored = AppDatabase.getInstance().getAccountById(id);
        // user is the object fetched before the edit, so these checks pass only if the engine
        // updates that same object in place.
        assertEquals("secret2", user.password);
        assertEquals("127.0.0.1", user.domain);
        assertEquals("auth1", stored.getAuthenticationUsername());
        assertEquals("E_TRANSPORT_TCP", stored.getTransport());
        assertEquals("auth1", user.authUsername);
        assertEquals("E_TRANSPORT_TCP", user.transport.toString());
        assertEquals(registrations + 1, user.registrations);
        // A successful save also finishes the settings activity.
        assertTrue(sip.get().isFinishing());
    }

    @Test
    public void anUnreadableStunRefreshPeriodIsRefused() throws Exception {
        int id = storeRegisteredAccount(ProtocolType.PROTO_SIP);
        PreferenceFragmentCompat fragment = fragment(open(111, new Intent().putExtra("account_id", id)));
        // The STUN mode at list position 1 is chosen first, and the refresh period is then edited
        // with that mode in place.
        chooseStunMode(fragment, 1);
        String period = fragment.getString(R.string.pref_key_stun_refresh_period);
        // The current text is kept so the test can show that a refused value leaves the preference
        // unchanged.
        String before = ((EditTextPreference) fragment.findPreference(period)).getText();
        tap(fragment, period);
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it cannot be held in an
        // int.
        enterText(fragment, "99999999999", R.id.positive);
        assertEquals(fragment.getString(R.string.stun_refresh_period_value), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ((EditTextPreference) fragment.findPreference(period)).getText());
    }

    @Test
    public void aPrivateOutboundProxyTurnsPerAccountPushOffWithTheWarning() throws Exception {
        int id = storeRegisteredAccount(ProtocolType.PROTO_SIP);
        PreferenceFragmentCompat fragment = fragment(open(111, new Intent().putExtra("account_id", id)));
        CheckBoxPreference push = fragment.findPreference(fragment.getString(R.string.pref_key_enable_push_per_account));
        // A tap toggles the checkbox, so it is tapped only when unchecked, which makes push start
        // switched on.
        if (!push.isChecked()) {
            tap(fragment, push.getKey());
        }
        tap(fragment, fragment.getString(R.string.pref_key_outbound_proxy));
        enterText(fragment, "10.0.0.1", R.id.positive);
        // The warning toast may come after asynchronous work, so the test polls for it before
        // comparing its text.
        CallTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(fragment.getString(R.string.private_ip_outbound_proxy), ShadowToast.getTextOfLatestToast());
        assertFalse(push.isChecked());
    }

    @Test
    public void leavingWithoutChangesSavesNothing() throws Exception {
        int id = storeRegisteredAccount(ProtocolType.PROTO_SIP);
        UserRegistry.User user = VoipContext.getInstance().getUser(AccountSession.getInstance().getUserId(id));
        int registrations = user.registrations;
        ActivityController<ValnorelPreferenceActivityContainer> sip = open(111, new Intent().putExtra("account_id", id));
        // Leaving at once, without touching any preference, must neither re-register the account
        // nor keep the screen open.
        sip.get().onBackPressed();
        waitForEngine();
        assertEquals(registrations, user.registrations);
        assertTrue(sip.get().isFinishing());
    }

    @Test
    public void editingAnIaxAccountStoresItsFields() throws Exception {
        int id = storeRegisteredAccount(ProtocolType.PROTO_IAX);
        // Screen number 112 opens the IAX account screen.
        ActivityController<ValnorelPreferenceActivityContainer> iax = open(112, new Intent().putExtra("account_id", id));
        PreferenceFragmentCompat fragment = fragment(iax);
        tap(fragment, fragment.getString(R.string.pref_key_caller_number));
        enterText(fragment, "555", R.id.positive);
        tap(fragment, fragment.getString(R.string.pref_key_host));
        enterText(fragment, "127.0.0.1", R.id.positive);
        iax.get().onBackPressed();
        waitForEngine();
        StoredAccount stored = AppDatabase.getInstance().getAccountById(id);
        assertEquals("555", stored.getCallerNumber());
        assertEquals("127.0.0.1", stored.getHost());
        // The protocol must survive the edit, and the new host must reach the engine's user as its
        // domain.
        assertEquals(ProtocolType.PROTO_IAX, stored.getProtocolType());
        assertEquals("127.0.0.1",
                VoipContext.getInstance().getUser(AccountSession.getInstance().getUserId(id)).domain);
    }

    @Test
    public void numberRewritingChosenFromTheAccountScreenIsSavedWithTheAccountAndRewritesADialledNumber()
            throws Exception {
        CallTestSupport.resetCalls();
        int id = storeRegisteredAccount(ProtocolType.PROTO_SIP);
        UserRegistry.User user = VoipContext.getInstance().getUser(AccountSession.getInstance().getUserId(id));
        int registrations = user.registrations;
        ActivityController<ValnorelPreferenceActivityContainer> sip = open(111, new Intent().putExtra("account_id", id));
        PreferenceFragmentCompat account = fragment(sip);
        tap(account, account.getString(R.string.pref_key_number_rewriting));
        // The rewriting screen is started for result; its request intent is captured so the test
        // can launch it by hand and reply to it.
        Intent request = shadowOf(sip.get()).getNextStartedActivityForResult().intent;
        // The PreferenceFragmentTag extra 103 selects the number rewriting fragment in the
        // container activity.
        assertEquals(103, request.getIntExtra("PreferenceFragmentTag", 0));

        ActivityController<ValnorelPreferenceActivityContainer> rewriting =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, request).setup();
        waitForEngine();
        PreferenceFragmentCompat fragment = fragment(rewriting);
        tap(fragment, fragment.getString(R.string.pref_key_enable_number_rewriting));
        String countryKey = fragment.getString(R.string.pref_key_number_rewriting_countries_list);
        tap(fragment, countryKey);
        ListView countries = dialog(fragment).getDialog().findViewById(R.id.dialog_list);
        // The entry is chosen by its value "DE" through findIndexOfValue, so the order of the
        // country list does not matter.
        shadowOf(countries).performItemClick(((ListPreference) fragment.findPreference(countryKey)).findIndexOfValue("DE"));
        idle();
        tap(fragment, fragment.getString(R.string.pref_key_number_rewriting_remove_country_code));
        String prefixKey = fragment.getString(R.string.pref_key_number_rewriting_prefix);
        tap(fragment, prefixKey);
        // The prefix dialog fragment is found under the preference key as its tag, and its
        // EditText is filled directly.
        DialogFragment prefixDialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag(prefixKey);
        ((EditText) prefixDialog.getDialog().findViewById(android.R.id.edit)).setText("00");
        prefixDialog.getDialog().findViewById(R.id.positive).performClick();
        idle();
        rewriting.get().onBackPressed();
        // Leaving the rewriting screen must return RESULT_OK together with a result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(rewriting.get()).getResultCode());

        // The rewriting screen's result is handed to the account screen as if it had come back
        // through startActivityForResult.
        shadowOf(sip.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(rewriting.get()).getResultIntent());
        // Leaving the account screen saves the rewriting settings with the account, which the
        // database reads below confirm.
        sip.get().onBackPressed();
        NumberPrefix prefix = AppDatabase.getInstance().getNumberPrefix(id);
        assertTrue(prefix.isRewritingEnabled());
        assertEquals("DE", prefix.getNumberRewritingCountry());
        assertEquals("00", prefix.getNumberRewritingPrefix());

        // Germany's calling code gives way to the prefix.
        CallTestSupport.startService();
        // Three seconds of main-looper time are run so the started service can set itself up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Saved, the account registers again; the call goes out once it is registered.
        CallTestSupport.waitFor(() -> user.registrations > registrations
                && AccountSession.getInstance().getAccount(id).isUsable());
        Application app = RuntimeEnvironment.getApplication();
        // The dial intent carries "+4930123", written in international form.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                ActionBroadcastReceiver.getCallIntent(app, "+4930123", "A Dial Event", "test"));
        // Traced: the "+49" calling code of "+4930123" is removed, leaving "30123", and the prefix
        // "00" is put in front, giving "0030123".
        assertEquals("0030123", CallTestSupport.waitForCall(2).getRemoteNumber());
    }

    @Test
    public void codecsReorderedFromTheAccountScreenAreStoredWithTheAccount() throws Exception {
        int id = storeRegisteredAccount(ProtocolType.PROTO_SIP);
        // The general codec order is read before the edit, so the account's order can be compared
        // with it.
        List<CodecItem> general = AppDatabase.getInstance().getAudioCodecs();
        ActivityController<ValnorelPreferenceActivityContainer> sip = open(111, new Intent().putExtra("account_id", id));
        PreferenceFragmentCompat account = fragment(sip);
        tap(account, account.getString(R.string.pref_key_audio_codec_settings));
        Intent request = shadowOf(sip.get()).getNextStartedActivityForResult().intent;
        CodecActivity codecs = Robolectric.buildActivity(CodecActivity.class, request).setup().get();
        idle();
        // Dragging row 0 onto row 1 swaps the first two codecs, as the two assertions below
        // expect.
        CodecActivityTest.drag(codecs.findViewById(R.id.codec_list), 0, 1);
        codecs.onBackPressed();
        // The codec screen's result is delivered to the account screen, and leaving the account
        // screen stores the list with the account.
        shadowOf(sip.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(codecs).getResultIntent());
        sip.get().onBackPressed();

        List<CodecItem> stored = AppDatabase.getInstance().getAccountAudioCodecs(id);
        assertEquals(general.get(1).codecKey, stored.get(0).codecKey);
        assertEquals(general.get(0).codecKey, stored.get(1).codecKey);
        // The account list must keep every codec, not only the two that moved.
        assertEquals(general.size(), stored.size());
    }

    /** An account as the login wizard makes it. */
    static int storeRegisteredAccount(ProtocolType protocol) throws InterruptedException {
        // The account is built by AccountBuilder with host "localhost", UDP transport and user
        // "1001", then saved to the database.
        StoredAccount account = new AccountBuilder("localhost", "secret", protocol, TransportType.E_TRANSPORT_UDP, "1001")
                .build(RuntimeEnvironment.getApplication());
        int id = AppDatabase.getInstance().save(account);
        // refreshAccounts makes the engine pick up the new record, and waitForEngine lets it
        // register before the id is returned.
        EngineAccountManager.getInstance().refreshAccounts();
        waitForEngine();
        return id;
    }

    /**
     * Taps the STUN preference and clicks the list entry at position, which selects that mode.
     */
    private static void chooseStunMode(PreferenceFragmentCompat fragment, int position) {
        tap(fragment, fragment.getString(R.string.pref_key_use_stun));
        shadowOf(((AlertDialog) dialog(fragment).getDialog()).getListView()).performItemClick(position);
        idle();
    }

    private static String listValue(PreferenceFragmentCompat fragment, int key) {
        // The cast fails if the key does not belong to a ListPreference.
        return ((ListPreference) fragment.findPreference(fragment.getString(key))).getValue();
    }

    /** Lets the engine stand-in answer on its thread and the answers reach the main looper. */
    static void waitForEngine() throws InterruptedException {
        // The wait is fixed at ten rounds of 30 ms, about 300 ms of real time, and checks no
        // condition; each round drains the main looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle();
        }
    }
}
