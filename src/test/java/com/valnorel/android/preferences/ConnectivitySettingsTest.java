/*
 * Robolectric tests of the settings screen opened with index 105. They check three things: the
 * push rows are off and disabled when Play services are absent, a port entry with no digits leaves
 * the configured value in place, and a push transport changed before leaving the screen reaches
 * the account's user record. Each test opens the screen through SettingsScreens, which builds the
 * container activity and drains the main looper, and then works on the fragment it returns. Only
 * the third test installs the PlayServices shadow. It also saves a push feature record in
 * AppDatabase before the screen opens.
 */
package com.valnorel.android.preferences;

import static com.valnorel.android.preferences.SettingsScreens.fragment;
import static com.valnorel.android.preferences.SettingsScreens.idle;
import static com.valnorel.android.preferences.SettingsScreens.open;
import static com.valnorel.android.preferences.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

import valnorel.Account;
import valnorel.AccountConfig;
import valnorel.AppDatabase;
import valnorel.AccountSession;
import valnorel.CallTestSupport;
import valnorel.ConfigFactory;
import valnorel.FeatureConfig;
import valnorel.ProxyOptions;
import valnorel.ProxyServer;
import valnorel.PushConfigRecord;
import valnorel.PushPreferences;
import valnorel.TransportType;
import valnorel.UserRegistry;

/**
 * Issue 13: the connectivity settings (105) and their push rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivitySettingsTest {

    /** Play services as on a phone that has them (Robolectric has none). */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void withoutPlayServicesPushIsOffAndLocked() {
        PreferenceFragmentCompat fragment = fragment(open(105, null));
        CheckBoxPreference push = fragment.findPreference(fragment.getString(R.string.preference_key_enable_push));
        assertFalse(push.isChecked());
        assertFalse(push.isEnabled());
        assertFalse(fragment.findPreference(fragment.getString(R.string.pref_key_push_transport)).isEnabled());
    }

    @Test
    public void aPortWithoutDigitsIsRefusedAndTheDefaultComesBack() {
        PreferenceFragmentCompat fragment = fragment(open(105, null));
        // The random-port row is toggled before the port row is opened, and the port dialog is
        // then opened in whatever state that toggle leaves the screen.
        tap(fragment, fragment.getString(R.string.pref_key_random_port_sip));
        String key = fragment.getString(R.string.pref_key_sip_port);
        tap(fragment, key);
        // The dialog fragment is found under the preference key as its tag, not under the androidx
        // default tag that SettingsScreens.dialog looks up.
        Dialog dialog = ((DialogFragment) fragment.getParentFragmentManager().findFragmentByTag(key)).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("-");
        // After the OK click the looper is drained, so any update the click posts to the
        // preference has run before the assertion reads the text.
        dialog.findViewById(R.id.positive).performClick();
        idle();
        // The entry "-" has no digits, so the stored text must equal the integer ConfigFactory
        // holds under 1108, turned into a string by String.valueOf.
        assertEquals(String.valueOf(ConfigFactory.getInstance().getInteger(1108)),
                ((EditTextPreference) fragment.findPreference(key)).getText());
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void leavingAfterAPushTransportChangeReRegistersWithIt() {
        // Call state left by earlier tests is reset, and push is switched on globally before the
        // account and its push feature exist.
        CallTestSupport.resetCalls();
        PushPreferences.setPushEnabled(true);
        Account account = CallTestSupport.addAccount("push", true);
        PushConfigRecord config = new PushConfigRecord();
        config.setAccountId(account.getAccountId());
        // The feature lists one proxy server over TCP, so setting TLS below is a real change that
        // has to reach the user record.
        config.setFeature(AccountConfig.FeatureType.PUSH_NOTIFICATIONS, new FeatureConfig(
                Collections.singletonList(new ProxyServer("push.example", "E_TRANSPORT_TCP", "Push Proxy Server")),
                new ProxyOptions()));
        AppDatabase.getInstance().saveFeature(AccountConfig.FeatureType.PUSH_NOTIFICATIONS, config);

        ActivityController<ValnorelPreferenceActivityContainer> screen = open(105, null);
        PreferenceFragmentCompat fragment = fragment(screen);
        ListPreference transport = fragment.findPreference(fragment.getString(R.string.pref_key_push_transport));
        // With the shadow in place the transport list is enabled, the reverse of the first test.
        assertTrue(transport.isEnabled());
        // The value is set directly on the ListPreference rather than through its dialog. The back
        // press that follows is what has to carry it into the registration.
        transport.setValue(TransportType.E_TRANSPORT_TLS.toString());
        screen.get().onBackPressed();

        // Both waits poll through CallTestSupport.waitFor, because finishing and the user update
        // may complete only after onBackPressed returns.
        CallTestSupport.waitFor(() -> screen.get().isFinishing());
        CallTestSupport.waitFor(() -> user(account) != null
                && user(account).pushTransport == TransportType.E_TRANSPORT_TLS);
    }

    /**
     * Looks the account up again by id in AccountSession and returns its user from UserRegistry,
     * or null while the session holds no account with that id. The wait above calls it twice per
     * poll and tests for null first.
     */
    private static UserRegistry.User user(Account account) {
        Account current = AccountSession.getInstance().getAccount(account.getAccountId());
        return current == null ? null : UserRegistry.getInstance().getUser(current.getUserId());
    }
}
