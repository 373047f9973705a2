package valnorel;

/**
 * Releases what an ending call holds: its ringing, its recording mark and its conference entry.
 */
public class CallCleaner {
    public void clean(CallClearEvent event) {
        CallSession call = event.getCall();
        call.getRingtone().stop();
        IncomingCallHandler.getInstance().getRecordingCallIds().remove(Long.valueOf(call.getId()));
        CallRegistry.getInstance().remove(call);
    }
}
