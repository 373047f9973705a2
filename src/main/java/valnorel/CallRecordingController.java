/*
 * Builds the start and stop recording requests for one call and sends them as local broadcasts to
 * CallRecordingReceiver, each carrying the call id as a string. The constructor parses the call's
 * numeric id and sets up a CallRecordingNamer from the SIP address, account name, contact, number
 * and the current format. startRecording reads the MP3 or WAV preference again on each call, so
 * the file name and the format extra both follow the setting at that moment. The static helpers
 * report whether a call id is being recorded and whether recording of all calls is switched on and
 * allowed.
 */
package valnorel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.phone.recording.CallRecordingReceiver;
import com.zoiperpremium.android.app.R;

public class CallRecordingController {
    private long callId;
    private CallRecordingNamer namer;
    private ValnorelApp app;

    public CallRecordingController(CallSession call,  String contact) {
        app = ValnorelApp.getInstance();

        // Long.parseLong throws NumberFormatException if the id is not a plain decimal number, so
        // construction fails for such a call.
        callId = Long.parseLong(call.getId());
        namer = new CallRecordingNamer(call.getSipAddress(), getAccountName(call), contact,
                call.getNumber(), getRecordingFormat());
    }

    public void startRecording() {
        Intent intent = new Intent(app, CallRecordingReceiver.class);
        intent.setAction("com.zoiperpremium.android.appCallRecordingReceiver.START_CALL_RECORDING");
        intent.putExtra("call_id", String.valueOf(callId));

        // The format is read again here rather than kept from the constructor, and the namer is
        // updated before getFileName. The file name's extension then matches the format sent in
        // the extra, even if the preference changed after construction.
        RecordingFormat format = getRecordingFormat();
        namer.setRecordingFormat(format);
        String fileName = namer.getFileName();

        intent.putExtra("extra_call_recording_filename", fileName);
        intent.putExtra("extra_recording_format", format);

        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    public void stopRecording() {
        Intent intent = new Intent(app, CallRecordingReceiver.class);
        intent.setAction("com.zoiperpremium.android.appCallRecordingReceiver.STOP_CALL_RECORDING");
        intent.putExtra("call_id", String.valueOf(callId));

        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    /**
     * Only changes the contact the namer uses for later startRecording calls; a recording already
     * started keeps its name.
     */
    public void setRecordingLabel(String contact) {
        namer.setContact(contact);
    }

    public static boolean isCallRecorded(long callId) {
        return IncomingCallHandler.getInstance().getRecordingCallIds().contains(callId);
    }

    public static boolean isRecordAllEnabled() {
        ValnorelApp app = ValnorelApp.getInstance();
        String prefKey = app.getString(R.string.pref_key_record_all_calls);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        boolean enabled = prefs.getBoolean(prefKey, false);

        // All three must hold: the preference is on, the feature reports recording as supported,
        // and recording is not restricted. With the preference missing, getBoolean returns false
        // and so does this method.
        return enabled && CallFeatures.isRecordingSupported() && !CallFeatures.isRecordingRestricted();
    }

    private RecordingFormat getRecordingFormat() {
        SharedPreferences prefs = app.getPrefs();
        String prefKey = app.getResources().getString(R.string.pref_key_record_calls_in_mp3);
        boolean mp3Enabled = prefs.getBoolean(prefKey, false);

        // A missing preference counts as false, so WAV is the default.
        return mp3Enabled ? RecordingFormat.E_RECORDING_FMT_MP3 : RecordingFormat.E_RECORDING_FMT_WAV;
    }

    private String getAccountName(CallSession call) {
        // Falls back to the fixed label "NoAccount" when the call has no account or the account
        // has no name, so the namer never gets null here.
        if (call.getAccount() != null && call.getAccount().getAccountName() != null) {
            return call.getAccount().getAccountName();
        }
        return "NoAccount";
    }
}
