package com.valnorel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import valnorel.Account2;
import valnorel.AccountManager3;
import valnorel.CallLogContract;
import valnorel.PhoneNumberFormatter;
import valnorel.PinnedContactsStore;
import valnorel.SettingsNavigator;
import valnorel.TabFactory;
import valnorel.ProtocolType;

/**
 * The main screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<String> calls = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The account database is a process-wide singleton: start each test without accounts.
        for (Account2 account : AccountManager3.getInstance().getAccountList()) {
            AccountManager3.getInstance().deleteAccount(account.getAccountId());
        }
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                calls.add(intent.getStringExtra("EXTRA_NUMBER"));
            }
        }, new IntentFilter("com.valnorel.android.context.ACTION_CALL"));
    }

    private MainActivity launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The splash keeps the startup flow for a second on its background thread.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void addAccount(String name) {
        Account2 account = new Account2();
        account.setName(name);
        account.setUsername("alice");
        account.setPassword("secret");
        account.setHost("127.0.0.1");
        account.setProtocolType(ProtocolType.PROTO_SIP);
        account.setEnabled(true);
        AccountManager3.getInstance().save(account);
    }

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

    @Test
    public void withoutAnAccountTheLoginWizardOpens() throws Exception {
        MainActivity main = launch();
        assertTrue(startedScreens(main).contains(LoginActivity.class.getName()));
    }

    @Test
    public void withAnAccountTheMainContentShowsItInTheDrawer() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.splash_id).getVisibility());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout_id)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", ((TextView) main.findViewById(R.id.account_name_id)).getText().toString());
    }

    @Test
    public void dialpadCallsTheTypedNumberAndNotAnEmptyOne() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        main.findViewById(R.id.floating_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.dialpad_call_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        main.findViewById(R.id.dialpad_key_1).performClick();
        main.findViewById(R.id.dialpad_key_0).performClick();
        main.findViewById(R.id.dialpad_key_2).performClick();
        main.findViewById(R.id.dialpad_call_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("102", calls.get(0));
    }

    private static void showTab(MainActivity main, int tabId) {
        ((ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(TabFactory.getIndexForId(tabId), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ListView list, int position) {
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
        PinnedContactsStore.pin(bob, 0);
        MainActivity main = launch();
        showTab(main, 101);
        GridView tiles = main.findViewById(R.id.favorites_grid);
        assertEquals(2, tiles.getCount());
        assertEquals("5550000", ((PhoneFavoriteSquareTileView) tiles.getChildAt(0)).getNumber());
        tiles.performItemClick(tiles.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5551234", calls.get(0));
    }

    @Test
    public void recentCallsListTheCallLogAndATapCallsBack() throws Exception {
        addAccount("Office");
        ContentValues call = new ContentValues();
        call.put("number", "5557777");
        call.put("date", System.currentTimeMillis());
        call.put("type", 3);
        context.getContentResolver().insert(CallLogContract.CONTENT_URI, call);
        MainActivity main = launch();
        showTab(main, 102);
        ListView recents = main.findViewById(R.id.call_log_list);
        assertEquals(1, recents.getCount());
        tap(recents, 0);
        assertEquals("5557777", calls.get(0));
    }

    @Test
    public void theStartupScreenPreferencePicksTheFirstTab() throws Exception {
        addAccount("Office");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_startup_screen), "calllog").commit();
        MainActivity main = launch();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.lists_pager)).getCurrentItem());
    }

    @Test
    public void fabOnTheContactsTabAddsAContact() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        showTab(main, 103);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.floating_action_button).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndUpgradeNeedsTheUnlock() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        shadowOf(main).clearNextStartedActivities();
        SettingsNavigator.openItem(main, 2);
        assertEquals(InformationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SettingsNavigator.openItem(main, 3);
        assertEquals(EnterpriseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SettingsNavigator.openItem(main, 17);
        assertEquals(PremiumFeaturesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUnlicensedDrawerShowsThePremiumBanner() throws Exception {
        addAccount("Office");
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewFlipper).getVisibility());
    }

    @Test
    public void anExitRequestWithoutACallFinishes() throws Exception {
        addAccount("Office");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("exit_valnorel", true));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void dialpadNumbersAreFormatted() {
        Locale.setDefault(Locale.US);
        assertEquals("555-1234", PhoneNumberFormatter.format("5551234", PhoneNumberFormatter.DIALPAD_FORMAT));
        assertEquals("alice@host", PhoneNumberFormatter.format("alice@host", PhoneNumberFormatter.DIALPAD_FORMAT));
    }

    @Test
    public void searchListsMatchingContacts() throws Exception {
        addAccount("Office");
        addContact("Alice", "5551234", false);
        addContact("Bob", "5550000", false);
        MainActivity main = launch();
        main.findViewById(R.id.action_bar_top_collapsed_id).performClick();
        ((TextView) main.findViewById(R.id.search_view_id)).setText("ali");
        shadowOf(Looper.getMainLooper()).idle();
        ListView results = main.findViewById(R.id.search_results_list);
        assertEquals(1, results.getCount());
    }
}
