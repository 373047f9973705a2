package valnorel;

import android.content.Context;
import android.media.AudioManager;

/**
 * The call's audio route and mute. Modes: 1 earpiece, 2 Bluetooth headset, 3 speaker, 5 earpiece
 * after the headset's audio dropped.
 */
public class CallAudioController {
    private static CallAudioController instance;

    private int audioMode = 1;
    private boolean muted;
    private boolean bluetoothAvailable;

    public static synchronized CallAudioController getInstance() {
        if (instance == null) {
            instance = new CallAudioController();
        }
        return instance;
    }

    public int getAudioMode() {
        return audioMode;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setAudioMode(Context context, int mode) {
        setAudioMode(context, mode, muted, true);
    }

    /**
     * Records the mode and mute; with apply, routes the audio accordingly.
     */
    public void setAudioMode(Context context, int mode, boolean mute, boolean apply) {
        audioMode = mode;
        muted = mute;
        if (apply) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(mode == 3);
            if (mode == 2) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setMicrophoneMute(mute);
        }
    }

    public boolean isBluetoothAvailable() {
        return bluetoothAvailable;
    }

    /**
     * The user moved the audio to the speaker while a headset is connected.
     */
    public boolean isBluetoothLocked() {
        return bluetoothAvailable && audioMode == 3;
    }

    public void onBluetoothConnected(int mode) {
        bluetoothAvailable = true;
    }

    /**
     * Audio on the lost device falls back to the earpiece.
     */
    public void onBluetoothDisconnected(int mode) {
        bluetoothAvailable = false;
        if (audioMode == mode) {
            audioMode = 1;
        }
    }
}
