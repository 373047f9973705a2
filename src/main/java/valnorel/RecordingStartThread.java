/*
 * Starts recording one call on its own thread, and only when external storage is available;
 * otherwise it does nothing. It creates the recordings directory if it is missing and builds the
 * full path by appending the file name to the recordings path. It then prepares, starts and
 * announces the recording through VoipContext, and an AccountException is logged.
 */
package valnorel;

import java.io.File;

public class RecordingStartThread extends Thread {
    private long callId;
    private String fileName;
    private RecordingType recordingType;
    private RecordingFormat format;

    public RecordingStartThread(long callId, String fileName, RecordingType recordingType, RecordingFormat format) {
        this.callId = callId;
        this.fileName = fileName;
        this.recordingType = recordingType;
        this.format = format;
    }

    @Override
    public void run() {
        StoragePaths storagePaths = StoragePathsKt.getStoragePaths();
        if (storagePaths.hasExternalStorage()) {
            String dataPath = storagePaths.getCallRecordingsPath();
            File dir = new File(dataPath);
            if (!dir.exists() && !dir.isDirectory()) {
                dir.mkdirs();
            }

            // Plain concatenation: the recordings path must end with a separator, or the file name
            // must begin with one.
            String fullPath = storagePaths.getCallRecordingsPath() + this.fileName;
            try {
                VoipContext voipContext = VoipContext.getInstance();
                // Preparing must come before starting; the started notice is sent only if both
                // succeed, since an exception skips the rest.
                voipContext.prepareRecording(this.callId, this.format, 2);
                voipContext.startRecording(this.callId, fullPath, this.recordingType);
                voipContext.notifyRecordingStarted(this.callId);
            } catch (AccountException e) {
                Logger.error("StartCallRecorderThread", e.getMessage());
            }
        }
    }
}
