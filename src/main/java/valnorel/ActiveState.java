package valnorel;

import java.util.Date;

/**
 * The call is answered, or the far end released its hold: it is active (9 while only early media
 * flows) unless this app holds it. The ringing stops and the talk time starts; with record-all on,
 * so does the recording.
 */
public class ActiveState implements CallStateFactory {
    @Override
    public void apply(CallManager callManager, CallSession call) {
        call.getRingtone().stop();
        call.setRemoteHeld(false);
        if (call.getStartTime() == null) {
            call.setStartTime(new Date());
            if (CallRecordingController.isRecordAllEnabled()) {
                new CallRecordingController(call, "").startRecording();
            }
        }
        call.setState(call.isOnHold() ? 6 : call.isEarlyMedia() ? 9 : 2);
        callManager.updateCall(call);
    }
}
