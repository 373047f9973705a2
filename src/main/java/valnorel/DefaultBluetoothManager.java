/*
 * Lazily created singleton that connects the headset callbacks to CallAudioController's audio
 * modes. On KitKat and later it also drives a WidgetController for supported headsets. A connected
 * device sets the audio mode that onBluetoothAudioConnected uses and starts the widget. A
 * disconnect releases the widget and tells CallAudioController.
 */
package valnorel;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.valnorel.android.phone.ValnorelApp;

public class DefaultBluetoothManager extends BluetoothHeadsetManager {
    private static DefaultBluetoothManager instance;
    private WidgetController widgetController;

    private DefaultBluetoothManager() {
    }

    @Override
    public void onDeviceDisconnected() {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManagerDefault", "onDeviceDisconnected");
        }

        CallAudioController.getInstance().onBluetoothDisconnected(2);
        releaseWidget();
    }

    @Override
    public void routeAudio(boolean enable) {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManagerDefault", "onBluetoothAudioDisconnected, audioMode = " + CallAudioController.getInstance().getAudioMode());
        }

        // The mode only changes when the current mode is the one onBluetoothAudioConnected sets
        // (2). The mute state is kept and enable is passed through, so in any other mode this call
        // does nothing.
        if (CallAudioController.getInstance().getAudioMode() == 2) {
            CallAudioController.getInstance().setAudioMode(ValnorelApp.getContext(), 5,
                    CallAudioController.getInstance().isMuted(), enable);
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice connectedDevice) {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManagerDefault", "onDeviceConnected()");
        }

        CallAudioController.getInstance().onBluetoothConnected(2);
        setupWidgetIfNeeded(connectedDevice);
    }

    @Override
    public void onBluetoothAudioConnected() {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManagerDefault", "onBluetoothAudioConnected()");
        }

        CallAudioController.getInstance().setAudioMode(ValnorelApp.getContext(), 2);
    }

    private void releaseWidget() {
        if (widgetController != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            widgetController.release(ValnorelApp.getInstance());
        }
    }

    /**
     * On KitKat and later, for a supported device, phone permission decides between two outcomes.
     * With the permission a new WidgetController is created and initialised. Without it the widget
     * is marked suppressed instead.
     */
    private void setupWidgetIfNeeded(BluetoothDevice connectedDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && WidgetController.isSupportedDevice(connectedDevice)
                && PermissionPolicyProvider.getInstance().hasPhonePermission(ValnorelApp.getInstance())) {
            widgetController = new WidgetController(this);
            widgetController.init(ValnorelApp.getInstance());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && WidgetController.isSupportedDevice(connectedDevice) && !PermissionPolicyProvider.getInstance().hasPhonePermission(ValnorelApp.getInstance())) {
            WidgetController.setSuppressed(true);
        }
    }

    /**
     * Not synchronised, so the instance is created by the first caller and shared from then on.
     */
    public static DefaultBluetoothManager getInstance() {
        if (instance == null) {
            instance = new DefaultBluetoothManager();
        }

        return instance;
    }
}
