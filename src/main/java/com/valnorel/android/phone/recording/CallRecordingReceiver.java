/*
 * Starts or stops recording of one call when an app-local broadcast asks for it. The constructor
 * registers the instance with LocalBroadcastManager for the start and stop actions, and tearDown
 * undoes that registration. Each broadcast names the call by id. onReceive looks up the session in
 * CallManager, updates the shared set of recording call ids in IncomingCallHandler, notifies the
 * session, and hands the recording work to a new background thread.
 */
package com.valnorel.android.phone.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import valnorel.Logger;
import valnorel.RecordingFormat;
import valnorel.RecordingType;
import valnorel.DebugFlags;
import valnorel.CallSession;
import valnorel.CallManager;
import valnorel.IncomingCallHandler;
import valnorel.RecordingStartThread;
import valnorel.RecordingStopThread;

public class CallRecordingReceiver extends BroadcastReceiver {

  private final Context context;

  public CallRecordingReceiver(Context context) {
    this.context = context;

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.zoiperpremium.android.appCallRecordingReceiver.START_CALL_RECORDING");
    intentFilter.addAction("com.zoiperpremium.android.appCallRecordingReceiver.STOP_CALL_RECORDING");

    // Registration happens in the constructor, so the receiver gets broadcasts as soon as it is
    // built, and only from LocalBroadcastManager senders in the same process.
    LocalBroadcastManager.getInstance(context)
        .registerReceiver(this, intentFilter);
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    IncomingCallHandler callsHandler = IncomingCallHandler.getInstance();

    final String callId =
        intent.getStringExtra("call_id");
    final String callRecordingFilename = intent.getStringExtra("extra_call_recording_filename");
    final RecordingFormat recordingFormat = (RecordingFormat) intent.getSerializableExtra("extra_recording_format");

    // Without a call id there is nothing to look up, so the broadcast is dropped; the log line is
    // written only when debug is enabled.
    if (null == callId) {
      if (DebugFlags.isDebugEnabled()) {
        Logger.log("CallRecordingReceiver", "CALL_ID == null");
      }
      return;
    }

    CallSession call =
        CallManager.getInstance()
            .getCall(callId);
    // An id that no longer maps to a session is ignored without logging.
    if (null == call)
      return;

    // Start Call recording
    if (intent.getAction()
        .equals("com.zoiperpremium.android.appCallRecordingReceiver.START_CALL_RECORDING")) {
      // The id must be a decimal number, because Long.valueOf throws NumberFormatException
      // otherwise; the stop branch removes the same Long key.
      callsHandler.getRecordingCallIds()
          .add(Long.valueOf(callId));
      call.notifyRecordingChanged();
      // Recording runs on its own thread, so onReceive returns quickly; the type is always mixed,
      // and a missing format extra falls back to WAV.
      RecordingStartThread recordThread =
          new RecordingStartThread(
              Long.valueOf(callId),
              callRecordingFilename,
              RecordingType.E_RECORDING_MIXED,
              resolveFormat(recordingFormat));
      recordThread.start();
    }
    else
        // Stop Call Recording
        if (intent.getAction()
            .equals("com.zoiperpremium.android.appCallRecordingReceiver.STOP_CALL_RECORDING")) {
          callsHandler.getRecordingCallIds()
              .remove(Long.valueOf(callId));
          call.notifyRecordingChanged();
          RecordingStopThread recordThread =
              new RecordingStopThread(Long.valueOf(callId));
          // Stopping also runs on its own thread and is keyed only by the numeric call id.
          recordThread.start();
        }
  }

  public void tearDown() {
    LocalBroadcastManager.getInstance(context)
        .unregisterReceiver(this);
  }

  /**
   * Returns the given format, or WAV when the broadcast carried no format extra.
   */
  private RecordingFormat resolveFormat(RecordingFormat format) {
    if (format == null)
      format = RecordingFormat.E_RECORDING_FMT_WAV;
    return format;
  }
}
