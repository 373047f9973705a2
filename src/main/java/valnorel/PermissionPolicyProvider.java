/*
 * Hands out shared PermissionPolicy objects, one per feature, each created on its first call
 * inside a synchronized getter, so later calls return the same object along with its requested
 * flag. The provider itself is the storage policy, built on the write-external-storage permission,
 * so getStoragePolicy and getInstance return one object. Auto-answer and call recording share one
 * microphone policy.
 */
package valnorel;

import android.Manifest;
import android.content.Context;
import android.os.Build;

/**
 * The permission policies of the app's features. The shared instance is the storage policy.
 */
public class PermissionPolicyProvider extends PermissionPolicy {
    /**
     * Created on the first getInstance call; the private constructor keeps it the only provider
     * object.
     */
    private static PermissionPolicyProvider instance;
    private static PermissionPolicy phonePolicy;
    private static PermissionPolicy microphonePolicy;
    private static PermissionPolicy bluetoothConnectPolicy;
    private static PermissionPolicy blueParrotPolicy;

    private PermissionPolicyProvider() {
        super(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static synchronized PermissionPolicyProvider getInstance() {
        if (instance == null) {
            instance = new PermissionPolicyProvider();
        }
        return instance;
    }

    public static PermissionPolicy getStoragePolicy() {
        return getInstance();
    }

    public static synchronized PermissionPolicy getPhonePolicy() {
        if (phonePolicy == null) {
            phonePolicy = new PermissionPolicy(Manifest.permission.READ_PHONE_STATE);
        }
        return phonePolicy;
    }

    /**
     * Answering and recording calls both need the microphone.
     */
    public static synchronized PermissionPolicy getCallRecordingPolicy() {
        if (microphonePolicy == null) {
            microphonePolicy = new PermissionPolicy(Manifest.permission.RECORD_AUDIO);
        }
        return microphonePolicy;
    }

    public static PermissionPolicy getAutoAnswerPolicy() {
        return getCallRecordingPolicy();
    }

    public static synchronized PermissionPolicy getBluetoothConnectPolicy() {
        if (bluetoothConnectPolicy == null) {
            // Before Android 12 (S) there is no Bluetooth connect permission to ask for, so an
            // empty policy is used, which isGranted reports as granted.
            bluetoothConnectPolicy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new PermissionPolicy(Manifest.permission.BLUETOOTH_CONNECT) : new PermissionPolicy();
        }
        return bluetoothConnectPolicy;
    }

    /**
     * The headset's extra buttons are found by a low-energy scan, which needs the location
     * permission.
     */
    public static synchronized PermissionPolicy getBlueParrotPolicy() {
        if (blueParrotPolicy == null) {
            blueParrotPolicy = new PermissionPolicy(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return blueParrotPolicy;
    }

    /**
     * The stack log is written to storage.
     */
    public boolean isStackLogAllowed(Context context) {
        // The same as isGranted on the storage permission.
        return isGranted(context);
    }
}
