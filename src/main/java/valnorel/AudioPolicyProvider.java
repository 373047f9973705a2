package valnorel;

import android.Manifest;
import android.content.Context;
import android.os.Build;

/**
 * The permission policies of the app's features. The shared instance is the storage policy.
 */
public class AudioPolicyProvider extends AudioPolicy {
    private static AudioPolicyProvider instance;
    private static AudioPolicy phonePolicy;
    private static AudioPolicy microphonePolicy;
    private static AudioPolicy bluetoothConnectPolicy;
    private static AudioPolicy blueParrotPolicy;

    private AudioPolicyProvider() {
        super(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static synchronized AudioPolicyProvider getInstance() {
        if (instance == null) {
            instance = new AudioPolicyProvider();
        }
        return instance;
    }

    public static AudioPolicy getStoragePolicy() {
        return getInstance();
    }

    public static synchronized AudioPolicy getPhonePolicy() {
        if (phonePolicy == null) {
            phonePolicy = new AudioPolicy(Manifest.permission.READ_PHONE_STATE);
        }
        return phonePolicy;
    }

    /**
     * Answering and recording calls both need the microphone.
     */
    public static synchronized AudioPolicy getCallRecordingPolicy() {
        if (microphonePolicy == null) {
            microphonePolicy = new AudioPolicy(Manifest.permission.RECORD_AUDIO);
        }
        return microphonePolicy;
    }

    public static AudioPolicy getAutoAnswerPolicy() {
        return getCallRecordingPolicy();
    }

    public static synchronized AudioPolicy getBluetoothConnectPolicy() {
        if (bluetoothConnectPolicy == null) {
            bluetoothConnectPolicy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new AudioPolicy(Manifest.permission.BLUETOOTH_CONNECT) : new AudioPolicy();
        }
        return bluetoothConnectPolicy;
    }

    /**
     * The headset's extra buttons are found by a low-energy scan, which needs the location
     * permission.
     */
    public static synchronized AudioPolicy getBlueParrotPolicy() {
        if (blueParrotPolicy == null) {
            blueParrotPolicy = new AudioPolicy(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return blueParrotPolicy;
    }

    /**
     * The stack log is written to storage.
     */
    public boolean isStackLogAllowed(Context context) {
        return isGranted(context);
    }
}
