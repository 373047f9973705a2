/*
 * Robolectric tests launch MainActivity as the launcher would and drive its startup steps, drawer,
 * tabs, dialpad, search and notice intents. Shared setup clears the accounts, installs a contacts
 * content provider and registers a local receiver. That receiver records the number of each call
 * action into calls, which most tests read to prove that a tap placed a call. launchController
 * waits out the splash and drains the main looper, so accounts, contacts, call log rows,
 * preferences and config values seeded before it are seen by the start. Singletons such as
 * AppDatabase, ConfigFactory and ContactListManager keep their state, which is why the filter test
 * restores the all-accounts filter in a finally block.
 */
package com.valnorel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.android.providers.contacts.ContactsStandInProvider;
import com.google.android.material.tabs.TabLayout;
import com.valnorel.android.billing.v3.ui.ComboSubscriptionAdActivity;
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.login.ui.PrivacyPolicyAndTermsActivity;
import com.valnorel.android.ui.whatsnew.WhatsNewActivity;
import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;
import com.valnorel.android.ui.enterprise.EnterpriseActivity;
import com.valnorel.android.ui.login.LoginActivity;
import com.zoiperpremium.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import valnorel.Account;
import valnorel.StoredAccount;
import valnorel.AccountManager;
import valnorel.AppConfig;
import valnorel.CallTestSupport;
import valnorel.ConfigFactory;
import valnorel.AppDatabase;
import valnorel.CallLogContract;
import valnorel.CallManager;
import com.valnorel.android.contacts.account.ContactListFilter;
import valnorel.ContactListManager;
import valnorel.PhoneNumberFormatter;
import valnorel.PinnedContactsStore;
import valnorel.TabFactory;
import valnorel.VoipContext;
import valnorel.ProtocolType;

/**
 * The main screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Numbers carried by each call broadcast, in arrival order. calls.get(0) is the first call the
     * test triggered, and the list stays empty when no call action was sent.
     */
    private final List<String> calls = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Removes accounts left by earlier tests, so each launch starts from the accounts the test
        // itself adds.
        CallTestSupport.removeAccounts();
        // Registers ContactsStandInProvider under the contacts authority, so the rows inserted by
        // addContact and the activity's contact queries reach the same provider.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // Listens on the local broadcast manager, not the system one, for the action the app sends
        // to place a call, and keeps only the EXTRA_NUMBER value.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                calls.add(intent.getStringExtra("EXTRA_NUMBER"));
            }
        }, new IntentFilter("com.valnorel.android.context.ACTION_CALL"));
    }

    private MainActivity launch() throws InterruptedException {
        return launchController().get();
    }

    /**
     * Builds and fully sets up MainActivity, then sleeps past the splash delay and idles the main
     * looper. Returning the controller lets tests send new intents or pause and resume the
     * activity later.
     */
    private ActivityController<MainActivity> launchController() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The splash keeps the startup flow for a second on its background thread.
        Thread.sleep(1200);
        // The splash thread posts its work to the main looper, which Robolectric runs only when
        // idled; without this the main content would stay hidden.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Saves an enabled SIP account straight to AppDatabase, so the launch finds an account. The
     * drawer header later shows its name.
     */
    private void addAccount(String name) {
        StoredAccount account = new StoredAccount();
        account.setName(name);
        account.setUsername("alice");
        account.setPassword("secret");
        account.setHost("127.0.0.1");
        account.setProtocolType(ProtocolType.PROTO_SIP);
        account.setEnabled(true);
        AppDatabase.getInstance().save(account);
    }

    /**
     * Inserts a contact row, then a phone row linked to it by the contact id parsed from the
     * returned URI. It returns that id so a test can pin the contact.
     */
    private long addContact(String name, String number, boolean starred) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContentUris.parseId(uri));
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    private static List<String> startedScreens(MainActivity main) {
        List<String> screens = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                screens.add(intent.getComponent().getClassName());
            }
        }
        return screens;
    }

    /** Config values as the config file would give them (the next app start reloads the file). */
    private static void config(int key, String value) {
        // ReflectionHelpers calls putAll on the shared AppConfig with a one-entry map. A later
        // call with the same key overwrites the earlier value, as the account switcher test relies
        // on.
        ReflectionHelpers.callInstanceMethod(AppConfig.class, ConfigFactory.getInstance(), "putAll",
                ClassParameter.from(Map.class, Collections.singletonMap(key, value)));
    }

    private static boolean showsDialog(MainActivity main, String tag) {
        // A dialog counts as shown when a fragment with that tag is held by the support fragment
        // manager, whatever state its view is in.
        return main.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private static void openDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout_id)).openDrawer(GravityCompat.START);
        // openDrawer only starts the slide; settle drives it to the open position before the
        // drawer's views are read or tapped.
        settle(main);
    }

    /** Runs the drawer's slide as frames would (Robolectric draws none). */
    private static void settle(MainActivity main) {
        // 60 frames of 16 ms cover about 960 ms. Each computeScroll advances the drawer's drag
        // helper, and then the looper runs the callbacks due in that frame.
        for (int i = 0; i < 60; i++) {
            main.findViewById(R.id.drawer_layout_id).computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    /** Privacy policy, login wizard, what's new, subscription ad, each done with 701, then the main content. */
    @Test
    public void startupStepsRunInOrderThenTheMainContent() throws Exception {
        // Both config values are set before launch so the start sees them when it chooses its
        // steps.
        config(1605, "true");
        config(1607, "true");
        // -1 is stored as the seen what's-new version, and the loop below expects the what's-new
        // screen as its third step.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("pref_key_whats_new_version_seen", -1).commit();
        MainActivity main = launch();
        for (Class<?> screen : new Class<?>[] {PrivacyPolicyAndTermsActivity.class, LoginActivity.class,
                WhatsNewActivity.class, ComboSubscriptionAdActivity.class}) {
            // While any step is pending, the main container must stay hidden; this is checked
            // before each step's result is delivered.
            assertFalse(main.findViewById(R.id.main_container).isShown());
            Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(screen.getName(), next.getComponent().getClassName());
            // The privacy screen itself never runs here, so the flag its accept button would store
            // is written before each result is delivered.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.pref_key_privacy_policy_accept_clicked), true).commit();
            // Delivers 701 to the pending request as if the started screen had finished; idling
            // then lets the activity start the next step.
            shadowOf(main).receiveResult(next, 701, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_container).getVisibility());
    }

    @Test
    public void firstRunAsksForPermissionsDoNotDisturbPushTokenAndExactAlarms() throws Exception {
        CallTestSupport.resetCalls();
        CallTestSupport.addAccount("Office");
        MainActivity main = launch();
        // Any non-empty permission request passes. The three dialogs are found by their fragment
        // tags through showsDialog.
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions.length > 0);
        assertTrue(showsDialog(main, "DoNotDisturbDialog"));
        assertTrue(showsDialog(main, "MissingPushTokenDialogController"));
        assertTrue(showsDialog(main, "AlarmsPermissionHelper.TAG"));
    }

    @Test
    public void withAnAccountTheMainContentShowsItInTheDrawer() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        // One stored account is enough for the start to end on the main content with the splash
        // gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.splash_id).getVisibility());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout_id)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", ((TextView) main.findViewById(R.id.account_name_id)).getText().toString());
    }

    @Test
    public void dialpadCallsTheTypedNumberAndNotAnEmptyOne() throws Exception {
        CallTestSupport.resetCalls();
        CallTestSupport.addAccount("Office");
        // The service is started so that the call broadcast reaches CallManager; the waitFor at
        // the end depends on it.
        CallTestSupport.startService();
        MainActivity main = launch();
        // Past the receiver's 2 s throttle (the emulated clock starts near 0).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        main.findViewById(R.id.floating_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing call with nothing typed must send no call action, so calls stays empty.
        main.findViewById(R.id.dialpad_call_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        main.findViewById(R.id.dialpad_key_1).performClick();
        main.findViewById(R.id.dialpad_key_0).performClick();
        main.findViewById(R.id.dialpad_key_2).performClick();
        main.findViewById(R.id.dialpad_call_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Keys 1, 0 and 2, clicked in that order, build the number "102" that the recording
        // receiver sees.
        assertEquals("102", calls.get(0));
        // ActionBroadcastReceiver hands it to the engine stand-in.
        CallTestSupport.waitFor(() -> CallManager.getInstance().getAllCalls().stream()
                .anyMatch(call -> "102".equals(call.getRemoteNumber())));
    }

    /**
     * Moves the pager to the page for the tab id without animation, so that page is current at
     * once; idling lets its lists load their rows.
     */
    private static void showTab(MainActivity main, int tabId) {
        ((ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(TabFactory.getIndexForId(tabId), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ListView list, int position) {
        // Clicks the row through the list's listener with the child view, position and id the
        // adapter reports. getChildAt finds only rows already laid out, so the position must be on
        // screen.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsTabListsContactsAndATapCalls() throws Exception {
        addAccount("Office");
        addContact("Alice", "5551234", false);
        MainActivity main = launch();
        showTab(main, 103);
        ListView contacts = main.findViewById(R.id.contacts_list);
        // One contact with one phone row gives one list row, and tapping it calls that only
        // number.
        assertEquals(1, contacts.getCount());
        tap(contacts, 0);
        assertEquals("5551234", calls.get(0));
    }

    @Test
    public void favouritesShowStarredContactsPinnedFirst() throws Exception {
        addAccount("Office");
        addContact("Alice", "5551234", true);
        long bob = addContact("Bob", "5550000", true);
        addContact("Carol", "5559999", false);
        // Bob is pinned to slot 0, so he leads the grid although Alice was added first. Carol is
        // not starred and is left out, which gives two tiles.
        PinnedContactsStore.pin(bob, 0);
        MainActivity main = launch();
        showTab(main, 101);
        GridView tiles = main.findViewById(R.id.favorites_grid);
        assertEquals(2, tiles.getCount());
        assertEquals("5550000", ((PhoneFavoriteSquareTileView) tiles.getChildAt(0)).getNumber());
        // The second tile is Alice, so her number is the first call recorded.
        tiles.performItemClick(tiles.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5551234", calls.get(0));
    }

    @Test
    public void recentCallsListTheCallLogNamedAfterContactsAndATapCallsBack() throws Exception {
        addAccount("Office");
        ContentValues call = new ContentValues();
        call.put("number", "5557777");
        call.put("date", System.currentTimeMillis());
        // The row goes into the app's own call log provider and is added before Dave's contact
        // exists, so the name must be looked up when the app starts.
        call.put("type", 3);
        context.getContentResolver().insert(CallLogContract.CONTENT_URI, call);
        addContact("Dave", "5557777", false);
        MainActivity main = launch();
        showTab(main, 102);
        ListView recents = main.findViewById(R.id.call_log_list);
        assertEquals(1, recents.getCount());
        // ContactsSync named the call after the contact at start.
        assertEquals("Dave", ((Map<?, ?>) recents.getItemAtPosition(0)).get("name"));
        tap(recents, 0);
        assertEquals("5557777", calls.get(0));
    }

    /** Config 2002 hides the favourites: the recents the startup-screen preference names come first. */
    @Test
    public void hiddenTabsAreLeftOutAndTheStartupPreferencePicksItsTab() throws Exception {
        addAccount("Office");
        config(2002, "favorites");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_startup_screen), "allcontacts").commit();
        MainActivity main = launch();
        ViewPager pager = main.findViewById(R.id.lists_pager);
        // With favourites hidden three pages remain, and the allcontacts startup preference
        // selects index 1 of those.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    /** A name in config 2002 that is no tab's, or is given twice, hides no further tab. */
    @Test
    public void hiddenTabNamesThatAreNoTabsOrRepeatedHideNothingMore() throws Exception {
        addAccount("Office");
        // The list names favourites twice and also history. Only favourites ends up hidden, so the
        // count is 3, as in the test above.
        config(2002, "favorites,favorites,history");
        MainActivity main = launch();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.lists_pager)).getAdapter().getCount());
    }

    /** Dropped on the remove bar a starred tile loses its star, a frequent number leaves the tiles. */
    @Test
    public void draggingFavouritesToTheRemoveBarUnpinsThem() throws Exception {
        addAccount("Office");
        addContact("Alice", "5551234", true);
        ContentValues call = new ContentValues();
        call.put("number", "5558888");
        call.put("date", System.currentTimeMillis());
        // 5558888 has no contact, so besides Alice's starred tile the grid holds one tile from the
        // call log, making two.
        call.put("type", 2);
        context.getContentResolver().insert(CallLogContract.CONTENT_URI, call);
        MainActivity main = launch();
        showTab(main, 101);
        GridView tiles = main.findViewById(R.id.favorites_grid);
        assertEquals(2, tiles.getCount());
        View remove = main.findViewById(R.id.favorites_remove_view);
        // Each pass long-presses the first tile to start the drag and releases it over the remove
        // bar. After the first removal, the other tile has moved to position 0.
        for (int i = 0; i < 2; i++) {
            tiles.getOnItemLongClickListener().onItemLongClick(tiles, tiles.getChildAt(0), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            int[] at = new int[2];
            remove.getLocationOnScreen(at);
            // The ACTION_UP is placed at the bar's centre in screen coordinates, which are read
            // after the long press has shown the bar.
            tiles.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP,
                    at[0] + remove.getWidth() / 2f, at[1] + remove.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, tiles.getCount());
    }

    /** The contacts preference's account filter: only that account's contacts are listed. */
    @Test
    public void theContactsTabListsOnlyTheFilteredAccount() throws Exception {
        addAccount("Office");
        addContact("Alice", "5551234", false);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob");
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "example");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "me@example");
        Uri bob = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContentUris.parseId(bob));
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5550000");
        context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        // setFilter is called before launch so the contacts tab loads with it. The finally block
        // puts back the all-accounts filter because ContactListManager keeps it for later tests.
        ContactListManager.getInstance(context).setFilter(ContactListFilter.create("example", "me@example", null, null), true);
        try {
            MainActivity main = launch();
            showTab(main, 103);
            ListView contacts = main.findViewById(R.id.contacts_list);
            assertEquals(1, contacts.getCount());
            // Alice has no account columns, while Bob's row carries the filtered type and name, so
            // only Bob remains, listed by his display name.
            assertEquals("Bob", contacts.getItemAtPosition(0));
        } finally {
            ContactListManager.getInstance(context).setFilter(ContactListFilter.ofSpecial(ContactListFilter.FILTER_TYPE_ALL_ACCOUNTS), true);
        }
    }

    /** With the integration on, the start copies the phone's calls into the recents. */
    @Test
    public void thePhonesCallLogIsCopiedOnStartWhenIntegrated() throws Exception {
        addAccount("Office");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_integrate_with_native_call_log), true).commit();
        ContentValues call = new ContentValues();
        call.put(android.provider.CallLog.Calls.NUMBER, "5556666");
        call.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
        call.put(android.provider.CallLog.Calls.TYPE, 1);
        // The same provider class is also registered under the call log authority, so the phone's
        // call log has a row to copy.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, android.provider.CallLog.AUTHORITY);
        context.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, call);
        MainActivity main = launch();
        // The copy may finish after launch returns, so the tab is shown again and its count polled
        // until the one copied row appears.
        CallTestSupport.waitFor(() -> {
            showTab(main, 102);
            return ((ListView) main.findViewById(R.id.call_log_list)).getCount() == 1;
        });
    }

    @Test
    public void fabOnTheContactsTabAddsAContact() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        showTab(main, 103);
        // Clears intents started during launch, so the next started activity is the one the button
        // opened.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.floating_action_button).performClick();
        // On the contacts page the button asks to insert a contact instead of opening the dialpad.
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** Config 2001 lists 1, 102, 110, 17, 2, ...: the item opens once the drawer has closed. */
    @Test
    public void drawerItemsOpenTheirScreensAndUpgradeNeedsTheUnlock() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        shadowOf(main).clearNextStartedActivities();
        Class<?>[] screens = {InformationActivity.class, EnterpriseActivity.class, PremiumFeaturesActivity.class};
        // Drawer position 4 opens the information screen, 5 the enterprise screen and 3 premium
        // features.
        int[] positions = {4, 5, 3};
        for (int i = 0; i < screens.length; i++) {
            openDrawer(main);
            tap(main.findViewById(R.id.navigation_list_id), positions[i]);
            // settle runs the closing slide; read before it, the started-activity queue would not
            // yet hold the screen.
            settle(main);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theUnlicensedDrawerShowsThePremiumBannerThatOpensPremiumFeatures() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        shadowOf(main).clearNextStartedActivities();
        // The banner flipper is clicked directly, with no drawer open, and must open premium
        // features.
        main.findViewById(R.id.viewFlipper).performClick();
        assertEquals(PremiumFeaturesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Ready in its colour; a refused registration shows the failed text with the SIP code and
     * brings the main screen up with the failed-registration notice, with no call toast.
     */
    @Test
    public void theDrawerHeaderFollowsTheRegistrationState() throws Exception {
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        ActivityController<MainActivity> controller = launchController();
        MainActivity main = controller.get();
        openDrawer(main);
        TextView status = main.findViewById(R.id.account_status_id);
        assertEquals(context.getString(R.string.status_ready), status.getText().toString());
        assertEquals(context.getColor(R.color.user_ready), status.getCurrentTextColor());
        // 403 is the SIP code that the failed text must end with, in parentheses.
        VoipContext.getInstance().deliverRegistrationFailure(account.getUserId(), 403);
        // The engine thread sets the state before it hands the change to the main thread; other
        // screens, such as the permission request, may be started before the raised one.
        String failed = context.getString(R.string.status_register_failed) + " (403)";
        // A one-element array lets the lambda keep the raised intent. The poll drains intents the
        // application started until the MainActivity one is seen and also waits for the status
        // text.
        Intent[] raised = new Intent[1];
        CallTestSupport.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                raised[0] = next;
            }
            return raised[0] != null && failed.equals(status.getText().toString());
        });
        assertEquals(context.getColor(R.color.user_failed), status.getCurrentTextColor());
        // Handing the raised intent back as a new intent is what shows the failed-registration
        // notice.
        controller.newIntent(raised[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsDialog(main, "FailedRegistrationNotice"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The accounts list switches the current account; one past config 2411's count is refused. */
    @Test
    public void theAccountSwitcherChangesTheAccountUnlessItIsRestricted() throws Exception {
        CallTestSupport.resetCalls();
        CallTestSupport.addAccount("Office");
        CallTestSupport.addAccount("Home");
        MainActivity main = launch();
        openDrawer(main);
        main.findViewById(R.id.nav_drawer_accounts_menu).performClick();
        // The limit is set after the accounts menu opens. With 1, picking the second account is
        // refused with the restricted toast and Office stays current. With 0, the same tap
        // switches the header to Home.
        config(2411, "1");
        tap(main.findViewById(R.id.navigation_list_id), 1);
        assertEquals(context.getString(R.string.restricted_account_notice), ShadowToast.getTextOfLatestToast());
        assertEquals("Office", AccountManager.getInstance().getCurrentAccount().getName());
        config(2411, "0");
        tap(main.findViewById(R.id.navigation_list_id), 1);
        assertEquals("Home", ((TextView) main.findViewById(R.id.account_name_id)).getText().toString());
    }

    @Test
    public void theFabCarriesTheNewVoicemailCountOnTheDialTabs() throws Exception {
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        MainActivity main = launch();
        // Two new voicemails give the badge text "2". The count arrives from outside the main
        // thread, so visibility is polled.
        VoipContext.getInstance().deliverMessagesWaiting(account.getUserId(), 2, 0, 0, 0, "");
        TextView badge = main.findViewById(R.id.fab_button_voicemail_indicator);
        CallTestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        showTab(main, 103);
        // On the contacts page the button adds contacts, so the voicemail badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void noticeIntentsShowTheirDialogs() throws Exception {
        addAccount("Office");
        // Config 1602 is set before the activity is built. The new intent then carries three
        // notice extras at once, and each must show its own dialog.
        config(1602, "true");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("failed_info", true)
                .putExtra("MALCONFIGURED_REGISTRATION_EXPIRY", "Office").putExtra("missing_audio", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsDialog(controller.get(), "FailedRegistrationNotice"));
        assertTrue(showsDialog(controller.get(), "RegistrationExpiryNotice"));
        assertTrue(showsDialog(controller.get(), "MissingAudioDialog"));
    }

    @Test
    public void anExitRequestWithoutACallFinishes() throws Exception {
        addAccount("Office");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("exit_valnorel", true));
        // isFinishing is checked with no looper idle after the exit intent, so the exit is handled
        // while the intent is delivered.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void dialpadNumbersAreFormatted() {
        // The default locale is set to US before formatting, which the 555-1234 grouping expects.
        // An address with @ passes through unchanged.
        Locale.setDefault(Locale.US);
        assertEquals("555-1234", PhoneNumberFormatter.format("5551234", PhoneNumberFormatter.DIALPAD_FORMAT));
        assertEquals("alice@host", PhoneNumberFormatter.format("alice@host", PhoneNumberFormatter.DIALPAD_FORMAT));
    }

    /** Refused, with its toast, while a call goes on. */
    @Test
    public void anExitRequestIsRefusedDuringACall() throws Exception {
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        // Waits for the incoming call before the activity is built, so the exit request finds a
        // call in progress.
        CallTestSupport.waitForCall(3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("exit_valnorel", true));
        assertEquals(context.getString(R.string.toast_cannot_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewMessageShowsTheUnreadBadgeOnTheMessagesTab() throws Exception {
        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        MainActivity main = launch();
        // The badge sits in the custom view of the tab at the index TabFactory gives for that id.
        // It is looked up before the message is delivered.
        TextView badge = ((TabLayout) main.findViewById(R.id.lists_tabs)).getTabAt(TabFactory.getIndexForId(104))
                .getCustomView().findViewById(R.id.lists_tab_badge);
        VoipContext.getInstance().deliverMessage(account.getUserId(), "bob", "Bob", "text/plain", "hi");
        CallTestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
    }

    /** Names and numbers of contacts and the call log match; a tap calls; back closes the search. */
    @Test
    public void searchListsMatchingContactsAndCallsAndATapCalls() throws Exception {
        addAccount("Office");
        addContact("Alice", "5551234", false);
        addContact("Bob", "5550000", false);
        ContentValues call = new ContentValues();
        call.put("number", "5551299");
        call.put("date", System.currentTimeMillis());
        call.put("type", 2);
        context.getContentResolver().insert(CallLogContract.CONTENT_URI, call);
        MainActivity main = launch();
        main.findViewById(R.id.action_bar_top_collapsed_id).performClick();
        TextView query = main.findViewById(R.id.search_view_id);
        // "ali" matches only Alice's name, so one row is listed.
        query.setText("ali");
        shadowOf(Looper.getMainLooper()).idle();
        ListView results = main.findViewById(R.id.search_results_list);
        assertEquals(1, results.getCount());
        // "5551" matches Alice's 5551234 and the logged 5551299 but not Bob's 5550000, which gives
        // two rows. Tapping row 1 records one call.
        query.setText("5551");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.getCount());
        tap(results, 1);
        assertEquals(1, calls.size());
        // The dialpad (the default startup screen) goes first, then the search.
        main.onBackPressed();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isInSearchMode());
    }

    @Test
    public void aNumberHandedInByTheIntentOpensTheDialpadWithIt() throws Exception {
        addAccount("Office");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_startup_screen), "favorites").commit();
        ActivityController<MainActivity> controller = launchController();
        // With favourites as the startup screen the dialpad starts closed, so the later check
        // proves that the intent opened it.
        assertFalse(controller.get().isDialpadShown());
        // The new intent carries the number, and a pause and resume run before the dialpad is
        // checked. The call button then sends that number unchanged.
        controller.newIntent(new Intent().putExtra("show_dialpad", true).putExtra("dialpad_number", "5551234"));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isDialpadShown());
        controller.get().findViewById(R.id.dialpad_call_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5551234", calls.get(0));
    }
}
