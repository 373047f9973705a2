/*
 * Robolectric tests of the settings list activity and the preference screens it opens by index.
 * They cover navigation and the premium gate, which dialog class each row opens, each screen's
 * fragment class, title and a known key, and values that persist and reach their readers. They
 * also cover the effects of action rows, audio settings reaching the engine at once and at engine
 * start, and permission and licence gates. Screens are opened and tapped through SettingsScreens,
 * and results are read from app singletons such as AudioSettings, ThemeFactory and
 * ContactListManager. row maps a screen index to a list position through the map each row holds.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.ThemesActivity;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import valnorel.ActiveThemeResolver;
import valnorel.AdvancedPreferencesFragment;
import valnorel.AudioSettings;
import valnorel.AutoAnswerSettings;
import valnorel.CallTestSupport;
import valnorel.BluetoothPreferencesFragment;
import valnorel.CallsPreferencesFragment;
import valnorel.ColorPickerPreferencesFragment;
import valnorel.ContactFilterLauncher;
import valnorel.ContactListManager;
import valnorel.ContactsPreferenceFragment;
import valnorel.CustomListPreferenceDialog;
import valnorel.CustomizePreferenceFragment;
import valnorel.EditTextPreferenceDialog;
import valnorel.GeneralPreferencesFragment;
import valnorel.HostPreferenceDialog;
import valnorel.IncomingCallsPreferenceFragment;
import valnorel.PasswordPreferenceDialog;
import valnorel.PinnedContactsStore;
import valnorel.SecurityPreferencesFragment;
import valnorel.SliderDialog;
import valnorel.StoragePathsKt;
import valnorel.ThemeFactory;
import valnorel.VideoPreferencesFragment;
import valnorel.VoipContext;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsListOpensItsScreensAndGatesThePremiumRow() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.settings_list);
        // Each list item is a Map: title is the shown text, and configIndex, matched by row below,
        // is the screen index passed on.
        assertEquals("General", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));

        // The row whose configIndex is "115" must start the container with 115 in
        // PreferenceFragmentTag, the same extra SettingsScreens.open sets.
        shadowOf(list).performItemClick(row(list, "115"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ValnorelPreferenceActivityContainer.class.getName(), next.getComponent().getClassName());
        assertEquals(115, next.getIntExtra("PreferenceFragmentTag", 0));

        // Without the unlock, premium features (17) opens the upgrade screen.
        shadowOf(list).performItemClick(row(list, "17"));
        assertEquals(PremiumFeaturesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Applied colours rebuild the list in them.
        activity.sendBroadcast(new Intent("com.valnorel.android.util.themeframework.ColorsChanged"));
        // The broadcast is handled on the main looper, so after idle the first instance is
        // destroyed. The current instance is then read again through controller.get before Up is
        // pressed on it.
        idle();
        assertTrue(activity.isDestroyed());
        SettingsActivity recreated = controller.get();
        // Up, sent as android.R.id.home, must finish the rebuilt activity.
        shadowOf(recreated).clickMenuItem(android.R.id.home);
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void baseFragmentOpensTheAppsDialogsAndLeavesOnBackAndUp() {
        // Screen 111 holds account rows, and each tap must open the app's own dialog class,
        // checked by exact class. Each dialog is dismissed and the looper drained, so the next
        // lookup under the shared dialog tag finds the new dialog rather than the old one.
        ActivityController<ValnorelPreferenceActivityContainer> sip = open(111, null);
        PreferenceFragmentCompat fragment = fragment(sip);
        tap(fragment, fragment.getString(R.string.pref_key_account_name));
        assertEquals(EditTextPreferenceDialog.class, dialog(fragment).getClass());
        dialog(fragment).dismiss();
        idle();
        tap(fragment, fragment.getString(R.string.pref_key_host));
        assertEquals(HostPreferenceDialog.class, dialog(fragment).getClass());
        dialog(fragment).dismiss();
        idle();
        tap(fragment, fragment.getString(R.string.pref_key_password));
        assertEquals(PasswordPreferenceDialog.class, dialog(fragment).getClass());
        dialog(fragment).dismiss();
        idle();

        ActivityController<ValnorelPreferenceActivityContainer> general = open(101, null);
        tap(fragment(general), fragment(general).getString(R.string.pref_key_startup_screen));
        // The startup-screen list must use CustomListPreferenceDialog, checked by exact class.
        assertEquals(CustomListPreferenceDialog.class, dialog(fragment(general)).getClass());

        // Both back and Up must finish a container.
        general.get().onBackPressed();
        assertTrue(general.get().isFinishing());
        ActivityController<ValnorelPreferenceActivityContainer> calls = open(115, null);
        shadowOf(calls.get()).clickMenuItem(android.R.id.home);
        assertTrue(calls.get().isFinishing());

        // A screen's own menu shows: the colour picker's "apply" tells the open screens to redraw.
        ActivityController<ValnorelPreferenceActivityContainer> colors = open(114, null);
        // The colour screen adds apply_theme to the options menu. Clicking it must send the
        // ColorsChanged broadcast that the first test shows SettingsActivity rebuilding on.
        assertNotNull(shadowOf(colors.get()).getOptionsMenu().findItem(R.id.apply_theme));
        shadowOf(colors.get()).clickMenuItem(R.id.apply_theme);
        // The shadow application records every broadcast sent, so the check scans them for that
        // action.
        assertTrue(shadowOf(colors.get().getApplication()).getBroadcastIntents().stream().anyMatch(
                sent -> "com.valnorel.android.util.themeframework.ColorsChanged".equals(sent.getAction())));
    }

    @Test
    public void eachScreenShowsItsPreferencesUnderItsTitle() {
        // Each row holds the screen index, the expected fragment class, a preference key that must
        // exist on the screen, and the action bar title.
        Object[][] screens = {
                {101, GeneralPreferencesFragment.class, R.string.pref_key_echo_cancellation, "General"},
                {106, AdvancedPreferencesFragment.class, R.string.pref_key_run_on_wifi, "Advanced"},
                {107, ContactsPreferenceFragment.class, R.string.pref_key_contacts_sources, "Contacts"},
                {108, SecurityPreferencesFragment.class, R.string.pref_key_clear_zrtp_cache, "Security"},
                {109, VideoPreferencesFragment.class, R.string.pref_key_video_fps, "Video"},
                {113, CustomizePreferenceFragment.class, R.string.pref_key_theme_button, "Customize"},
                {114, ColorPickerPreferencesFragment.class, R.string.import_colors_pref_key, "Colors"},
                {115, CallsPreferencesFragment.class, R.string.pref_key_answer_after, "Calls"},
                {116, IncomingCallsPreferenceFragment.class, R.string.pref_key_enable_push_sound, "Incoming calls"},
                {117, BluetoothPreferencesFragment.class, R.string.pref_key_request_bluetooth_permission, "Bluetooth"}};
        for (Object[] screen : screens) {
            ActivityController<ValnorelPreferenceActivityContainer> controller = open((Integer) screen[0], null);
            PreferenceFragmentCompat fragment = fragment(controller);
            assertEquals(screen[1], fragment.getClass());
            assertNotNull(fragment.findPreference(fragment.getString((Integer) screen[2])));
            assertEquals(screen[3], controller.get().getSupportActionBar().getTitle().toString());
            // Each controller is taken down before the next screen opens, so the screens do not
            // pile up across the loop.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aChangedValueStandsWhenTheScreenIsOpenedAgainAndItsUserReadsIt() {
        ActivityController<ValnorelPreferenceActivityContainer> calls = open(115, null);
        PreferenceFragmentCompat fragment = fragment(calls);
        String key = fragment.getString(R.string.pref_key_answer_after);
        tap(fragment, key);
        // The typed "30" must show as the summary "30 seconds", stay after the screen is left and
        // destroyed, and be what AutoAnswerSettings returns.
        enterText(fragment, "30", android.R.id.button1);
        assertEquals("30 seconds", fragment.findPreference(key).getSummary().toString());
        calls.get().onBackPressed();
        assertTrue(calls.get().isFinishing());
        // The screen is destroyed before it is reopened, so the second screen has to read the
        // value back from storage.
        calls.pause().stop().destroy();

        PreferenceFragmentCompat reopened = fragment(open(115, null));
        assertEquals("30", ((EditTextPreference) reopened.findPreference(key)).getText());
        assertEquals(30, AutoAnswerSettings.getAnswerAfterSeconds());

        // Out of range (1..120) is refused and the value stays.
        tap(reopened, key);
        // 121 is one past the upper end of the range, so AutoAnswerSettings still returns 30.
        enterText(reopened, "121", android.R.id.button1);
        assertEquals(30, AutoAnswerSettings.getAnswerAfterSeconds());
    }

    @Test
    public void screensDoWhatTheirRowsSay() throws Exception {
        // Contacts: the chosen source becomes the contact list filter.
        ActivityController<ValnorelPreferenceActivityContainer> contacts = open(107, null);
        PreferenceFragmentCompat fragment = fragment(contacts);
        tap(fragment, fragment.getString(R.string.pref_key_contacts_sources));
        // The row starts a picker for a result. The test builds that picker itself from the
        // captured intent and later hands its result intent back to the contacts screen.
        Intent picker = shadowOf(contacts.get()).getNextStartedActivityForResult().intent;
        // The account is added to the AccountManager shadow before the picker builds its list, so
        // clicking position 1 picks this account, as the assertion expects.
        shadowOf(AccountManager.get(contacts.get())).addAccount(new Account("me@example", "example"));
        ContactFilterLauncher launcher = Robolectric.buildActivity(ContactFilterLauncher.class, picker).setup().get();
        ListView sources = launcher.findViewById(R.id.settings_list);
        shadowOf(sources).performItemClick(1);
        // receiveResult delivers the picker's result as though the system returned it to the
        // screen.
        shadowOf(contacts.get()).receiveResult(picker, Activity.RESULT_OK, shadowOf(launcher).getResultIntent());
        assertEquals("me@example", ContactListManager.getInstance(contacts.get()).getCurrentFilter().accountName);

        // Contacts: clear the pinned contacts.
        PinnedContactsStore.pin(7, 0);
        tap(fragment, fragment.getString(R.string.pref_key_clear_pinned_contacts));
        assertTrue(PinnedContactsStore.getAll().isEmpty());

        // Security: clear the certificate cache.
        File cached = new File(StoragePathsKt.getStoragePaths().getBasePath() + "cache", "cert.pem");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        PreferenceFragmentCompat security = fragment(open(108, null));
        tap(security, security.getString(R.string.pref_key_clear_certificate_cache));
        assertFalse(cached.exists());

        // Advanced: on Wi-Fi, with Wi-Fi unticked, the app may not use the network.
        ConnectivityManager connectivity = contacts.get().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        assertTrue(ValnorelApp.getInstance().networkConnection.isNetworkAllowed());
        PreferenceFragmentCompat advanced = fragment(open(106, null));
        tap(advanced, advanced.getString(R.string.pref_key_run_on_wifi));
        assertFalse(ValnorelApp.getInstance().networkConnection.isNetworkAllowed());

        // Customize: a theme makes its colours the app's.
        ActivityController<ValnorelPreferenceActivityContainer> customize = open(113, null);
        // The theme row starts ThemesActivity, which the test builds from the started intent.
        // Picking position 1 must make theme id 1 active and change the primary colour
        // ThemeFactory returns.
        tap(fragment(customize), customize.get().getString(R.string.pref_key_theme_button));
        Intent themes = shadowOf(customize.get()).getNextStartedActivity();
        ThemesActivity themesActivity = Robolectric.buildActivity(ThemesActivity.class, themes).setup().get();
        shadowOf((ListView) themesActivity.findViewById(R.id.settings_list)).performItemClick(1);
        assertEquals(1, ActiveThemeResolver.getThemeId(themesActivity));
        assertEquals(0xFF2E7D32, ThemeFactory.getInstance().getColor(R.color.primary));

        // Colour picker: a picked colour is the app's accent.
        PreferenceFragmentCompat colors = fragment(open(114, null));
        // The accent row is tapped by its literal key color_accent, not by a string resource.
        tap(colors, "color_accent");
        AlertDialog picker2 = (AlertDialog) ShadowDialog.getLatestDialog();
        // The colour field is the first EditText found in the dialog's view tree. The text
        // "#112233" must come back as the opaque colour 0xFF112233.
        SettingsScreens.find(picker2.getWindow().getDecorView(), EditText.class).setText("#112233");
        picker2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0xFF112233, ThemeFactory.getInstance().getColor(R.color.accent));

        // Video: the camera's preview sizes are offered landscape, width by height.
        shadowOf(ValnorelApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        // A camera is registered and the camera permission granted before the video screen opens,
        // so the size list is filled from that camera. The entries read width by height,
        // landscape.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PreferenceFragmentCompat video = fragment(open(109, null));
        ListPreference sizes = video.findPreference(video.getString(R.string.pref_key_video_size));
        assertEquals("[320x240, 640x480]", Arrays.toString(sizes.getEntries()));
    }

    @Test
    public void aContactFilterPickedWhileTheScreenWasRecreatedIsApplied() {
        // This is the same picker round trip as above, except the screen is recreated between
        // picking and delivering the result. The result must still set the filter when it reaches
        // the new instance.
        ActivityController<ValnorelPreferenceActivityContainer> contacts = open(107, null);
        PreferenceFragmentCompat fragment = fragment(contacts);
        tap(fragment, fragment.getString(R.string.pref_key_contacts_sources));
        Intent picker = shadowOf(contacts.get()).getNextStartedActivityForResult().intent;
        shadowOf(AccountManager.get(contacts.get())).addAccount(new Account("rotated@example", "example"));
        ContactFilterLauncher launcher = Robolectric.buildActivity(ContactFilterLauncher.class, picker).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.settings_list)).performItemClick(1);
        // After recreate and idle, contacts.get returns the new instance, and receiveResult is
        // called on it.
        contacts.recreate();
        idle();
        shadowOf(contacts.get()).receiveResult(picker, Activity.RESULT_OK, shadowOf(launcher).getResultIntent());
        assertEquals("rotated@example", ContactListManager.getInstance(contacts.get()).getCurrentFilter().accountName);
    }

    @Test
    public void audioWidgetsSetTheEngineAtOnceAndAtStart() throws Exception {
        // Each tap toggles one box, and the engine field is read right after it, so the write must
        // reach AudioSettings at once and not only on the next start.
        CallTestSupport.resetCalls();
        AudioSettings engine = VoipContext.getInstance().getAudioSettings();
        PreferenceFragmentCompat general = fragment(open(101, null));
        tap(general, general.getString(R.string.pref_key_echo_cancellation));
        assertFalse(engine.echoCancellation);
        tap(general, general.getString(R.string.pref_key_automatic_gain_control));
        assertTrue(engine.automaticGainControl);
        tap(general, general.getString(R.string.pref_key_noise_suppression));
        assertFalse(engine.noiseSuppression);
        tap(general, general.getString(R.string.pref_key_resampler_reduce_cpu_usage));
        // The reduce-CPU resampler box must set resamplerMode to 4.
        assertEquals(4, engine.resamplerMode);

        tap(general, general.getString(R.string.pref_key_audio_driver));
        // The driver dialog's list is R.id.dialog_list, and picking item 1 must set engine driver
        // 2.
        ListView drivers = dialog(general).getDialog().findViewById(R.id.dialog_list);
        shadowOf(drivers).performItemClick(1);
        idle();
        assertEquals(2, engine.driver);

        tap(general, general.getString(R.string.pref_key_speaker_gain));
        SliderDialog slider = (SliderDialog) ShadowDialog.getLatestDialog();
        // A slider value of 26 must be stored as 6 and applied as speaker gain 6, with speaker
        // gain switched on.
        slider.setValue(26);
        slider.findViewById(R.id.positive).performClick();
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(general.requireContext()).getInt("speaker_g\u0430in", 0));
        assertTrue(engine.speakerGainEnabled);
        assertEquals(6, engine.speakerGain);

        // A fresh engine takes the same settings at start.
        engine.echoCancellation = true;
        engine.automaticGainControl = false;
        engine.noiseSuppression = true;
        engine.driver = 1;
        engine.resamplerMode = 3;
        engine.speakerGain = 0;
        VoipContext.getInstance().initDefaultConfiguration();
        assertFalse(engine.echoCancellation);
        assertTrue(engine.automaticGainControl);
        assertFalse(engine.noiseSuppression);
        assertEquals(2, engine.driver);
        assertEquals(4, engine.resamplerMode);
        assertEquals(6, engine.speakerGain);
    }

    @Test
    public void permissionAndLicenceGatesHold() {
        // Auto answer needs its permission first: the box stays off and the permission is asked.
        ActivityController<ValnorelPreferenceActivityContainer> calls = open(115, null);
        PreferenceFragmentCompat fragment = fragment(calls);
        String autoAnswer = fragment.getString(R.string.pref_key_auto_answer_incoming_calls);
        tap(fragment, autoAnswer);
        assertFalse(((CheckBoxPreference) fragment.findPreference(autoAnswer)).isChecked());
        // A permission request must have been made from the calls screen.
        assertNotNull(shadowOf(calls.get()).getLastRequestedPermission());

        // Mobile networks need the phone state permission first.
        ActivityController<ValnorelPreferenceActivityContainer> advanced = open(106, null);
        String twoG = advanced.get().getString(R.string.pref_key_run_on_two_g);
        tap(fragment(advanced), twoG);
        // Unlike auto answer, the 2G box does tick, but READ_PHONE_STATE must be the first
        // permission requested.
        assertTrue(((CheckBoxPreference) fragment(advanced).findPreference(twoG)).isChecked());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(advanced.get()).getLastRequestedPermission().requestedPermissions[0]);

        // ZRTP is locked without gold: its row opens the upgrade screen.
        ActivityController<ValnorelPreferenceActivityContainer> sip = open(111, null);
        PreferenceFragmentCompat account = fragment(sip);
        String zrtp = account.getString(R.string.pref_key_zrtp_enable);
        tap(account, zrtp);
        // Without gold, the ZRTP box stays unticked and the tap starts PremiumFeaturesActivity
        // instead.
        assertFalse(((CheckBoxPreference) account.findPreference(zrtp)).isChecked());
        assertEquals(PremiumFeaturesActivity.class.getName(),
                shadowOf(sip.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first position whose map has configIndex equal to the given string. Because the
     * comparison uses String.equals, only a String value in the map can match. When nothing
     * matches it throws AssertionError, so the calling test fails at that point.
     */
    private static int row(ListView list, String index) {
        for (int i = 0; i < list.getCount(); i++) {
            if (index.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("configIndex"))) {
                return i;
            }
        }
        throw new AssertionError("no row " + index);
    }
}
