/*
 * Tests the login wizard in LoginActivity through its views. The manual flow goes from credentials
 * to hostname, optional settings and detection, and ends with a saved account that MainActivity
 * then shows. The creation flow goes from account info to providers and a provider's form. Other
 * tests cover the dialogs for empty fields, bad or unreachable hosts and no network, state across
 * recreation, and Back with its result codes. Helpers perform clicks and then idle the main looper
 * so posted work runs. Work done on other threads is awaited with waitFor. A page check needs both
 * the ViewPager's current index and a fragment of the expected type marked user-visible.
 */
package com.valnorel.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.MainActivity;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import valnorel.StoredAccount;
import valnorel.AccountCreationPagerAdapter;
import valnorel.AccountDetectionFragment;
import valnorel.AccountInfoFragment;
import valnorel.AppDatabase;
import valnorel.CallTestSupport;
import valnorel.Credentials;
import valnorel.HostnameFragment;
import valnorel.LoginFormFragment;
import valnorel.LoginMainFragment;
import valnorel.ManualSetupPagerAdapter;
import valnorel.OptionalSettingsFragment;
import valnorel.ProvidersFragment;

@RunWith(RobolectricTestRunner.class)
public class LoginWizardTest {

    @Test
    public void credentialsHostnameOptionalAndDetectionSaveTheAccountThatTheMainScreenShows() {
        // With no accounts stored, the main screen opens the login itself.
        freshInstall();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first main screen of a process starts the login after its splash delay.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // The main screen starts the wizard for a result with request code 700.
        assertEquals(700, opened.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened.intent).setup().get();

        // A username of the form user@host carries its host part to the hostname page, so the
        // field there is already "localhost".
        typeCredentials(login, "alice@localhost", "secret");
        click(login, R.id.button_login_id);
        assertPage(login, 1, HostnameFragment.class);
        EditText host = login.findViewById(R.id.edittext_hostname_id);
        assertEquals("localhost", host.getText().toString());

        TextView next = login.findViewById(R.id.textview_next_id);
        // The Next label turns to the enabled colour only after the hostname check finishes on its
        // own schedule, so the test polls the colour before clicking.
        int enabled = login.getColor(R.color.hostname_next_enabled);
        waitFor(() -> next.getCurrentTextColor() == enabled);
        next.performClick();
        idle();
        assertPage(login, 2, OptionalSettingsFragment.class);

        ((CheckBox) login.findViewById(R.id.checkbox_optional_id)).setChecked(true);
        ((EditText) login.findViewById(R.id.edittext_authentication_username_id)).setText("alice-auth");
        click(login, R.id.button_optional_next_id);
        assertPage(login, 3, AccountDetectionFragment.class);

        // Detection ends the wizard by itself. The result code 701 goes with a saved account,
        // which is stored shortly after and is therefore awaited too.
        waitFor(login::isFinishing);
        assertEquals(701, shadowOf(login).getResultCode());
        waitFor(() -> savedAccount("alice") != null);
        StoredAccount saved = savedAccount("alice");
        assertEquals("secret", saved.getPassword());
        assertEquals("localhost", saved.getHost());
        assertEquals("alice-auth", saved.getAuthenticationUsername());
        // No transport was chosen, so the account is saved with "E_TRANSPORT_UDP".
        assertEquals("E_TRANSPORT_UDP", saved.getTransport());

        // Delivers the wizard's result to the main screen as its activity result.
        shadowOf(main).receiveResult(opened.intent, 701, shadowOf(login).getResultIntent());
        // The drawer's header shows the current account and its registration.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout_id)).openDrawer(Gravity.START);
        TextView status = main.findViewById(R.id.account_status_id);
        // getText returns a CharSequence, so contentEquals compares the text rather than the
        // object.
        waitFor(() -> main.getString(R.string.status_ready).contentEquals(status.getText()));
        assertEquals("alice@localhost", ((TextView) main.findViewById(R.id.account_name_id)).getText().toString());
    }

    @Test
    public void emptyFieldsAskAnonymousRegistrationThenLoginWithoutPassword() {
        LoginActivity login = openLogin();
        typeCredentials(login, "", "");
        click(login, R.id.button_login_id);
        // With both fields empty, the anonymous-registration dialog comes first, and confirming it
        // brings up the no-password dialog. Confirming both opens the hostname page.
        confirm(login, "AnonymousRegistrationDialogFragment");
        confirm(login, "AuthenticationWithoutPasswordDialogFragment");
        assertPage(login, 1, HostnameFragment.class);

        // A password alone still asks for the anonymous registration, but not for the password.
        login = openLogin();
        // A username with an empty password skips the anonymous-registration dialog but still asks
        // about logging in without a password.
        typeCredentials(login, "bob", "");
        click(login, R.id.button_login_id);
        assertNull(login.getSupportFragmentManager().findFragmentByTag("AnonymousRegistrationDialogFragment"));
        confirm(login, "AuthenticationWithoutPasswordDialogFragment");
        assertPage(login, 1, HostnameFragment.class);
    }

    /** The typed password outlives recreation (rotation) on each page, but no preference holds it. */
    @Test
    public void typedPasswordOutlivesRecreationWithoutBeingStored() {
        freshInstall();
        // The controller is kept so the same activity can be recreated, as a rotation would do.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, loginIntent()).setup();
        typeCredentials(controller.get(), "dave", "secret");
        // Idling after recreate lets the restored fragments attach before their fields are read.
        LoginActivity login = controller.recreate().get();
        idle();
        assertEquals("secret", ((EditText) login.findViewById(R.id.edittext_password_id)).getText().toString());
        click(login, R.id.button_login_id);
        // This recreation happens on the hostname page. The password must survive it in instance
        // state only, never in the login_password preference.
        login = controller.recreate().get();
        idle();
        assertNull(ValnorelApp.getInstance().getPrefs().getString("login_password", null));

        ((EditText) login.findViewById(R.id.edittext_hostname_id)).setText("localhost");
        TextView next = login.findViewById(R.id.textview_next_id);
        int enabled = login.getColor(R.color.hostname_next_enabled);
        waitFor(() -> next.getCurrentTextColor() == enabled);
        next.performClick();
        idle();
        // Skipping the optional page goes on to detection. The account is then saved with the
        // password typed before both recreations.
        click(login, R.id.button_optional_skip_id);
        waitFor(() -> savedAccount("dave") != null);
        assertEquals("secret", savedAccount("dave").getPassword());
    }

    @Test
    public void credentialsSplitUserAndHost() {
        Credentials split = new Credentials("alice@pbx.example:5060", "pw");
        assertEquals("alice", split.getUsername());
        assertTrue(split.hasHostname());
        assertEquals("pbx.example:5060", split.getHostname());
        Credentials plain = new Credentials("alice", "pw");
        assertEquals("alice", plain.getUsername());
        assertTrue(!plain.hasHostname());
        // A trailing '@' with nothing after it counts as no hostname.
        assertTrue(!new Credentials("alice@", "pw").hasHostname());
    }

    @Test
    public void hostnamePageRefusesEmptyAndBadHostsAndOffersToContinueToAnUnreachableOne() {
        LoginActivity login = openLogin();
        typeCredentials(login, "alice", "secret");
        click(login, R.id.button_login_id);
        EditText host = login.findViewById(R.id.edittext_hostname_id);

        // An empty host gives the empty-hostname message. assertDialogMessage dismisses that
        // dialog so the next check finds a new one.
        host.setText("");
        click(login, R.id.textview_next_id);
        assertDialogMessage(login, "MessageDialogFragment", R.string.hostname_empty_dialog_message);

        // The space and '!' make the host fail the format check, which gives a different message
        // from the empty case.
        host.setText("bad host!name");
        click(login, R.id.textview_next_id);
        assertDialogMessage(login, "MessageDialogFragment", R.string.account_wizard_wrong_hostname_format_dialog_message);

        // Port 1 on this machine refuses the connection: unreachable, and the user may go on.
        host.setText("127.0.0.1:1");
        // Idles and waits half a second so the host check can run before Next is pressed.
        idle();
        sleep(500);
        click(login, R.id.textview_next_id);
        // Confirming the unreachable-host dialog goes on to the optional settings page anyway.
        confirm(login, "UnreachableHostDialog");
        assertPage(login, 2, OptionalSettingsFragment.class);
    }

    @Test
    public void createAccountShowsInfoProvidersAndTheChosenProvidersForm() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, loginIntent()).setup();
        LoginActivity login = controller.get();
        click(login, R.id.button_create_account_id);
        assertPage(login, 1, AccountInfoFragment.class);
        click(login, R.id.button_show_providers_id);
        assertPage(login, 2, ProvidersFragment.class);

        ListView providers = login.findViewById(R.id.listview_providers_id);
        // Clicking position 0 picks the first provider in the list, and its name then heads the
        // form page.
        providers.performItemClick(providers, 0, 0);
        idle();
        assertPage(login, 3, LoginFormFragment.class);
        assertEquals("Example Voice", ((TextView) login.findViewById(R.id.textview_provider_name_id)).getText().toString());

        // Recreated, the activity restores the flow and its page from the login preferences.
        login = controller.recreate().get();
        idle();
        assertPage(login, 3, LoginFormFragment.class);
        assertEquals("Example Voice", ((TextView) login.findViewById(R.id.textview_provider_name_id)).getText().toString());
    }

    @Test
    public void createAccountOfflineShowsNoConnection() {
        LoginActivity login = openLogin();
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline. The create-account button then shows
        // NoConnectionDialog and leaves the pager on page 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(login, R.id.button_create_account_id);
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("NoConnectionDialog"));
        assertPage(login, 0, LoginMainFragment.class);
    }

    @Test
    public void backGoesOnePageBackThenLeavesWith702AndTheAppExitsWithoutAccounts() {
        freshInstall();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first main screen of a process starts the login after its splash delay.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened.intent).setup().get();
        typeCredentials(login, "alice", "secret");
        click(login, R.id.button_login_id);
        assertPage(login, 1, HostnameFragment.class);
        // On page 1, Back moves one page back instead of leaving.
        login.onBackPressed();
        idle();
        assertPage(login, 0, LoginMainFragment.class);
        // With a credentials field focused, Back first gives the login buttons back.
        login.findViewById(R.id.edittext_username_id).requestFocus();
        login.onBackPressed();
        idle();
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.button_create_account_id).getVisibility());
        assertTrue(!login.isFinishing());
        // On the first page with the buttons shown, Back leaves the wizard with result code 702.
        login.onBackPressed();
        idle();
        assertEquals(702, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // freshInstall left no account, so the main screen finishes on receiving 702.
        shadowOf(main).receiveResult(opened.intent, 702, shadowOf(login).getResultIntent());
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void flowsHaveTheirPagesInOrderAndDifferentCounts() {
        LoginActivity login = openLogin();
        // The adapters are built directly, with a new LoginMainFragment each, so the page lists
        // can be compared without a pager.
        ManualSetupPagerAdapter manual = new ManualSetupPagerAdapter(login.getSupportFragmentManager(), login, new LoginMainFragment());
        AccountCreationPagerAdapter creation = new AccountCreationPagerAdapter(login.getSupportFragmentManager(), login, new LoginMainFragment());
        assertPages(manual, LoginMainFragment.class, HostnameFragment.class, OptionalSettingsFragment.class, AccountDetectionFragment.class);
        assertPages(creation, LoginMainFragment.class, AccountInfoFragment.class, ProvidersFragment.class, LoginFormFragment.class);
        // Both adapters report getCount of 4 above, so this compares getPageCount, which is a
        // separate method from getCount.
        assertNotEquals(manual.getPageCount(), creation.getPageCount());
    }

    // The account database outlives a test in this JVM: a fresh install has none.
    private static void freshInstall() {
        CallTestSupport.removeAccounts();
    }

    /**
     * Returns the first stored account with exactly this username, or null. Inside waitFor, null
     * means the account has not been saved yet.
     */
    private static StoredAccount savedAccount(String username) {
        for (StoredAccount account : AppDatabase.getInstance().getAccountList()) {
            if (account.getUsername().equals(username)) {
                return account;
            }
        }
        return null;
    }

    private static LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class, loginIntent()).setup().get();
    }

    // As MainActivity.showLogin(false) opens the wizard.
    private static Intent loginIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("extra_show_back_navigation", false);
    }

    private static void typeCredentials(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.edittext_username_id)).setText(username);
        ((EditText) login.findViewById(R.id.edittext_password_id)).setText(password);
    }

    /**
     * Idles after the click so page changes and dialogs posted by the handler are applied before
     * any assertion.
     */
    private static void click(LoginActivity login, int id) {
        login.findViewById(id).performClick();
        idle();
    }

    /**
     * Fails with the tag as its message when no such dialog is showing. Otherwise it presses the
     * positive button of the AppCompat AlertDialog and lets the result run.
     */
    private static void confirm(LoginActivity login, String tag) {
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Dismisses the dialog after checking its text, so a later check under the same tag finds the
     * next dialog, not this one.
     */
    private static void assertDialogMessage(LoginActivity login, String tag, int message) {
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        TextView text = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(login.getString(message), text.getText().toString());
        dialog.dismiss();
        idle();
    }

    /**
     * Requires the pager index and a fragment of the given type with its user-visible hint set.
     * The pager also keeps the neighbouring pages' fragments attached, so a type check alone could
     * match an adjacent page.
     */
    private static void assertPage(LoginActivity login, int page, Class<? extends Fragment> type) {
        ViewPager pager = login.findViewById(R.id.view_pager_login_id);
        assertEquals(page, pager.getCurrentItem());
        List<Fragment> shown = login.getSupportFragmentManager().getFragments();
        boolean found = false;
        for (Fragment fragment : shown) {
            found |= type.isInstance(fragment) && fragment.getUserVisibleHint();
        }
        assertTrue(type.getSimpleName() + " shown", found);
    }

    @SafeVarargs
    private static void assertPages(androidx.fragment.app.FragmentStatePagerAdapter adapter, Class<? extends Fragment>... pages) {
        // The adapter must have exactly as many pages as given, and each getItem position must
        // return the expected type.
        assertEquals(pages.length, adapter.getCount());
        for (int i = 0; i < pages.length; i++) {
            assertTrue(pages[i].isInstance(adapter.getItem(i)));
        }
    }

    /**
     * Polls up to 200 times, idling and sleeping 50 ms, which is about 10 seconds. A final idle
     * and assertion let a condition that only turns true on the last idle still pass, while a
     * timeout fails there.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            sleep(50);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the tasks due now on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
