/*
 * Robolectric tests of the diagnostics screen, index 104. The first test checks that ticking the
 * debug log creates the log file, and that sending it starts a multi-attachment send intent
 * carrying the log's FileProvider URI and unticks the box. A second confirmation then deletes the
 * file. The second test checks that send logcat delivers one report to a ReportServer started on
 * the configured port. Both tests open the screen through openDiagnostics, which grants storage
 * write permission and empties FileProvider's static cache first.
 */
package com.valnorel.android.preferences;

import static com.valnorel.android.preferences.SettingsScreens.fragment;
import static com.valnorel.android.preferences.SettingsScreens.open;
import static com.valnorel.android.preferences.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.zoiperpremium.android.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import valnorel.CallTestSupport;
import valnorel.ConfigFactory;
import valnorel.ReportServer;
import valnorel.SipConfig;

/**
 * Issue 16: the diagnostics screen (104): the engine's debug log, mailing it, and "send logcat".
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * JUnit creates this folder before each test and deletes it after. The report server writes
     * what it receives here, and the logcat test waits on its file count.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Write permission is granted before the screen opens. FileProvider's private static cache,
     * reached with ReflectionHelpers, is cleared so that URIs are resolved against this test's
     * application.
     */
    private PreferenceFragmentCompat openDiagnostics() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the folders of the first app that used it; each test's app has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return fragment(open(104, null));
    }

    @Test
    public void debugLogIsWrittenThenMailedAndCleared() {
        PreferenceFragmentCompat diagnostics = openDiagnostics();
        String debugLog = diagnostics.getString(R.string.pref_key_enable_debug_log);
        tap(diagnostics, debugLog);
        // The path comes from SipConfig, so the file's existence shows that ticking the box
        // started the log.
        File log = new File(SipConfig.getResipLogPath());
        assertTrue(log.exists());

        tap(diagnostics, diagnostics.getString(R.string.pref_key_sent_debug_log));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsScreens.idle();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the first attachment is checked: the provider's log path followed by resip.log.
        assertEquals("content://com.zoiperpremium.android.app.provider.file/log/resip.log", attached.get(0).toString());
        assertFalse(((CheckBoxPreference) diagnostics.findPreference(debugLog)).isChecked());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second dialog follows the send. Confirming it and draining the looper must remove the
        // log file.
        SettingsScreens.idle();
        assertFalse(log.exists());
    }

    @Test
    public void sendLogcatDeliversALogReport() throws Exception {
        // The server listens on the port of the URI held under config string 1313, so the app's
        // upload arrives at this test server. Received reports are written into the temporary
        // folder.
        ReportServer server = ReportServer.start(Uri.parse(ConfigFactory.getInstance().getString(1313)).getPort(),
                folder.getRoot());
        // The server is stopped in finally, so a failing wait does not leave its port bound for
        // later tests.
        try {
            PreferenceFragmentCompat diagnostics = openDiagnostics();
            tap(diagnostics, diagnostics.getString(R.string.pref_key_send_logcat));
            // One file in the folder means one report arrived. waitFor keeps polling until the
            // count reaches one.
            CallTestSupport.waitFor(() -> folder.getRoot().list().length == 1);
        } finally {
            server.stop();
        }
    }
}
