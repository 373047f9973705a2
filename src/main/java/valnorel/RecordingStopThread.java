/*
 * Stops recording one call on a background thread through VoipContext, then announces the stop. If
 * an AccountException occurs, it is logged and the stop notice is not sent.
 */
package valnorel;

public class RecordingStopThread extends Thread {
    private long callId;

    public RecordingStopThread(long callId) {
        this.callId = callId;
    }

    @Override
    public void run() {
        try {
            VoipContext voipContext = VoipContext.getInstance();
            voipContext.stopRecording(this.callId);
            voipContext.notifyRecordingStopped(this.callId);
        } catch (AccountException e) {
            Logger.error("StopCallRecordingThread", e.getMessage());
        }
    }
}
