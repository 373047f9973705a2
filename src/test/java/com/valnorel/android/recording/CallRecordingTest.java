/*
 * Robolectric tests of call recording. A call recorded from the in-call screen must land in
 * CallRecordings under the app's external files folder, and the recordings activity must list,
 * play, share and delete it. Select-all must bring up the share item, and CallRecordingNamer
 * builds names from time, contact or address, caller id and a part counter. Record-all must stay
 * off without the licence, and the help page must carry the location text. recordingsDir is the
 * folder that both the app's output and the assertions use.
 */
package com.valnorel.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.valnorel.android.incallui.InCallActivity;
import com.valnorel.android.preferences.CallRecordingPreference;
import com.valnorel.android.ui.RecordingsHelpActivity;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import valnorel.Account;
import valnorel.CallRecordingController;
import valnorel.CallRecordingNamer;
import valnorel.CallSession;
import valnorel.CallTestSupport;
import valnorel.RecordingFormat;
import valnorel.VoipContext;

/**
 * Recording a call from the in-call screen, the recordings screen that lists and deletes the
 * files (play, share, delete), the file names, the record-all gate and the help screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    /**
     * The application of the running test, used for the files folder, started activities and
     * strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private File recordingsDir() {
        return new File(app.getExternalFilesDir(null), "CallRecordings");
    }

    @Test
    public void recordingOfACallIsListedAndDeleted() throws Exception {
        RecyclerView list = Robolectric.buildActivity(CallRecordingPreference.class).setup().get()
                .findViewById(R.id.recorded_calls_recycler_view);
        // With no recordings yet, the list is hidden.
        assertEquals(View.GONE, list.getVisibility());

        CallTestSupport.resetCalls();
        Account account = CallTestSupport.addAccount("Office");
        CallTestSupport.startService();
        // An incoming call from 300 arrives on the Office account. The test waits for the call to
        // reach state 3 before building the in-call screen, and for state 2 after the answer
        // click.
        VoipContext.getInstance().deliverIncomingCall(account.getUserId(), "300");
        CallSession call = CallTestSupport.waitForCall(3);
        // The in-call screen is built from the intent the app started, then resumed.
        InCallActivity card = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().resume().get();
        card.findViewById(R.id.incall_answer).performClick();
        CallTestSupport.waitForCall(2);

        // The record button toggles. The first click must create one file and show the recording
        // marker, and the second must stop recording.
        card.findViewById(R.id.incall_record).performClick();
        CallTestSupport.waitFor(() -> recordingsDir().list() != null && recordingsDir().list().length == 1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.incall_recording).getVisibility());
        card.findViewById(R.id.incall_record).performClick();
        // The controller is asked by the call id parsed as a long, and the wait lasts until it
        // reports the call as no longer recorded.
        CallTestSupport.waitFor(() -> !CallRecordingController.isCallRecorded(Long.parseLong(call.getId())));
        String name = recordingsDir().list()[0];
        // The name is eight date digits, six time digits, the number 300, the account name and
        // Part001, ending in upper-case WAV.
        assertTrue(name, name.matches("\\d{8}_\\d{6}_300_Office_Part001\\.WAV"));

        CallRecordingPreference screen = Robolectric.buildActivity(CallRecordingPreference.class).setup().get();
        list = screen.findViewById(R.id.recorded_calls_recycler_view);
        // The list is measured and laid out so that view holders exist to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // A click plays the file: an ACTION_VIEW intent whose data is the file's URI under the
        // provider's recordings path.
        assertEquals("content://com.zoiperpremium.android.app.provider.file/recordings/" + name, play.getDataString());
        // A long click selects the row for the menu. Share wraps its send intent in another
        // intent, whose EXTRA_INTENT must carry one stream.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(screen).clickMenuItem(CallRecordingPreference.MENU_SHARE);
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        shadowOf(screen).clickMenuItem(CallRecordingPreference.MENU_DELETE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Delete first asks for confirmation, and the positive button must remove the only file.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, recordingsDir().list().length);
    }

    @Test
    public void selectAllIsOfferedWhereRecordingsCanBeSelected() throws Exception {
        recordingsDir().mkdirs();
        // One file with a valid name is made first, so the screen has a row that select-all can
        // select.
        assertTrue(new File(recordingsDir(), "20240101_120000_300_Office_Part001.WAV").createNewFile());
        CallRecordingPreference screen = Robolectric.buildActivity(CallRecordingPreference.class).setup().get();
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(CallRecordingPreference.MENU_SELECT_ALL));
        shadowOf(screen).clickMenuItem(CallRecordingPreference.MENU_SELECT_ALL);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(CallRecordingPreference.MENU_SHARE));
    }

    @Test
    public void fileNameFallsBackFromContactToCallerIdToNumberAndCountsParts() {
        CallRecordingNamer namer = new CallRecordingNamer("sip:300@pbx", "My Office", "", "300",
                RecordingFormat.E_RECORDING_FMT_WAV);
        // With an empty contact, the address comes first with ":" turned into "_", and spaces in
        // the caller id become "_". For example, "sip:300@pbx" and "My Office" give
        // "sip_300@pbx_My_Office".
        assertTrue(Pattern.matches("\\d{8}_\\d{6}_sip_300@pbx_My_Office_Part001\\.WAV", namer.getFileName()));
        namer.setContact("Jane Doe");
        namer.setRecordingFormat(RecordingFormat.E_RECORDING_FMT_MP3);
        // The same namer, now with a contact and MP3, must put the contact's name, spaces joined
        // by "_", in place of the address and count the part as Part002.
        assertTrue(Pattern.matches("\\d{8}_\\d{6}_Jane_Doe_My_Office_Part002\\.MP3", namer.getFileName()));
    }

    @Test
    public void recordAllStaysOffWithoutLicenceEvenWhenChosen() {
        // commit writes the preference at once, yet isRecordAllEnabled must still report false
        // without the licence.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_record_all_calls), true).commit();
        assertFalse(CallRecordingController.isRecordAllEnabled());
    }

    @Test
    public void helpFromTheRecordingsScreenShowsTheThemedText() {
        CallRecordingPreference screen = Robolectric.buildActivity(CallRecordingPreference.class).setup().get();
        shadowOf(screen).clickMenuItem(CallRecordingPreference.MENU_HELP);
        RecordingsHelpActivity help = Robolectric.buildActivity(RecordingsHelpActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The page is loaded as base64 data, so it is decoded to UTF-8 first. It must then contain
        // the location help text and no leftover PlaceHolder> tag.
        String html = new String(Base64.decode(shadowOf((WebView) help.findViewById(R.id.help_activity_webview))
                .getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html, html.contains(app.getString(R.string.call_recordings_location_description_help_text)));
        assertFalse(html, html.contains("PlaceHolder>"));
    }
}
