package valnorel;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.valnorel.android.phone.ValnorelApp;

/**
 * The call ended: it goes into the call log (an incoming call never answered as missed, which
 * brings the missed-call notification), is cleaned up and leaves the manager.
 */
public class DisconnectedState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        if (call.getState() != 10) {
            logCall(ValnorelApp.getContext(), call);
        }
        new CallCleaner().clean(new CallClearEvent(call));
        call.terminate();
        callManager.updateCall(call);
    }

    private void logCall(Context context, CallSession call) {
        long now = System.currentTimeMillis();
        boolean answered = call.getStartTime() != null;
        boolean missed = call.wasIncoming() && !answered;
        ContentValues values = new ContentValues();
        values.put("number", call.getRemoteNumber());
        values.put("date", answered ? call.getStartTime().getTime() : now);
        values.put("duration", answered ? (now - call.getStartTime().getTime()) / 1000 : 0);
        // The types of the platform's call log: 1 incoming, 2 outgoing, 3 missed.
        values.put("type", missed ? CallLog.Calls.MISSED_TYPE : call.wasIncoming() ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
        values.put("caller_id", call.getCallerId().isEmpty() ? call.getSipAddress() : call.getCallerId());
        context.getContentResolver().insert(CallLogContract.CONTENT_URI, values);
        if (missed) {
            MissedCallNotifier.init(context);
        }
    }
}
