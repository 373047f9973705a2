/*
 * Follows the Bluetooth HEADSET profile and its audio link, and turns their changes into the
 * abstract callbacks a subclass implements. initialize asks for the profile proxy asynchronously.
 * When the proxy arrives, ProfileListener picks a connected audio device, starts Bluetooth audio
 * and registers HeadsetReceiver. From then on the receiver calls onHeadsetConnected,
 * onHeadsetDisconnected, onHeadsetAudioConnected and onHeadsetAudioDisconnected. Button handling
 * is delegated to a HeadsetState, whose verdict on each audio disconnect decides how the route is
 * reset and whether audio restarts. The initialized flag is shared with the listener and the
 * delayed connect task, so work that arrives after terminate is dropped.
 */
package valnorel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

public abstract class BluetoothHeadsetManager {
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver headsetReceiver;
    /**
     * Null until ProfileListener receives the proxy, and cleared again by terminate.
     */
    private BluetoothHeadset headsetProfile;
    /**
     * Set by the profile scan or by a connection broadcast, and reset to null when the headset
     * disconnects.
     */
    private BluetoothDevice connectedDevice;
    /**
     * Replaced by setButtonHandler and by resetButtonHandler, which discards any handler installed
     * earlier.
     */
    private HeadsetState buttonHandler;
    private final PermissionPolicy permissionPolicy;

    /**
     * True from startBluetoothAudio until resetAudioRoute. It is only read by
     * restoreBluetoothAudio.
     */
    private boolean bluetoothAudioOn;
    /**
     * volatile because it is read by the delayed connect task and the profile listener as well as
     * by initialize and terminate.
     */
    private volatile boolean initialized;

    BluetoothHeadsetManager() {
        // getDefaultAdapter returns null on a device without Bluetooth, which is why
        // setupHeadsetProfile and closeHeadsetProfile check the adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        headsetReceiver = new HeadsetReceiver(this);
        buttonHandler = new DefaultHeadsetButtonHandler();
        permissionPolicy = PermissionPolicyProvider.getInstance();
    }

    public abstract void onBluetoothAudioConnected();
    public abstract void onDeviceDisconnected();
    public abstract void onDeviceConnected(BluetoothDevice connectedDevice);
    public abstract void routeAudio(boolean enable);

    /**
     * The handler is swapped only when newState is of a different class, and it then inherits the
     * current call state. For example, passing a second DefaultHeadsetButtonHandler keeps the
     * existing instance and its buttonBlocked flag.
     */
    public HeadsetState setButtonHandler(HeadsetState newState) {
        buttonHandler = buttonHandler.transitionTo(newState);
        return buttonHandler;
    }

    private void registerHeadsetReceiver(Context context) {
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        headsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        headsetFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        headsetFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85");
        // Registered on the application context, so terminate must unregister on that same
        // context.
        context.getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);
    }

    /**
     * Without the phone-state permission on versions that need it, this reports not ringing, so a
     * cellular ring never blocks headset buttons.
     */
    boolean isPhoneRinging() {
        if (AndroidVersion.needsPhoneStatePermission() && !permissionPolicy.hasPhonePermission(ValnorelApp.getContext())) {
            return false;
        }

        TelephonyManager manager = (TelephonyManager) ValnorelApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Any device class other than wearable or computer, including uncategorised ones, counts as an
     * audio device.
     */
    private boolean isAudioDevice(BluetoothDevice device) {
        return !hasMajorDeviceClass(device, BluetoothClass.Device.Major.WEARABLE) && !hasMajorDeviceClass(device, BluetoothClass.Device.Major.COMPUTER);
    }

    /**
     * Returns false for a null device, so with no connected device both class checks fail.
     */
    boolean hasMajorDeviceClass(BluetoothDevice device, int deviceClass) {
        if (device == null) {
            return false;
        }

        BluetoothClass btClass = device.getBluetoothClass();
        int deviceType = btClass.getMajorDeviceClass();

        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager", "Bluetooth device class: " + deviceType);
        }

        return deviceType == deviceClass;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    boolean isPhoneInCall() {
        // As with ringing, a missing permission reports no cellular call.
        if (AndroidVersion.needsPhoneStatePermission() && !permissionPolicy.hasPhonePermission(ValnorelApp.getContext())) {
            return false;
        }

        TelephonyManager manager = (TelephonyManager) ValnorelApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    /**
     * A SKIP result matches no case, so the audio route is left as it is and only the log runs.
     */
    void onHeadsetAudioDisconnected() {
        HeadsetState.ActionResult result = buttonHandler.onAudioStateChanged(this);
        switch (result) {
            case DEFAULT:
                resetAudioRoute(true);
                break;
            case NO_UI_CHANGE:
                // skip the UI change, reconnect if a call is still pending
                resetAudioRoute(false);
                // bluetoothAudioOn is always false straight after resetAudioRoute, so only a
                // pending call decides whether audio is restarted.
                restoreBluetoothAudio();
                break;
            case RECONNECT:
                resetAudioRoute(false);
                startBluetoothAudio();
                break;
        }

        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager","Headset audio disconnected " +  result);
        }
    }

    private void restoreBluetoothAudio() {
        if (CallManager.getInstance().hasPendingCall() && !bluetoothAudioOn) {
            startBluetoothAudio();
        }
    }

    /**
     * defaultRouting is forwarded to the subclass, and then the audio flag is cleared so a later
     * restore can restart audio.
     */
    private void resetAudioRoute(boolean defaultRouting) {
        routeAudio(defaultRouting);
        bluetoothAudioOn = false;
    }

    void onHeadsetAudioConnected() {
        startBluetoothAudio();
        buttonHandler.onAudioConnected();

        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager","Headset audio connected");
        }
    }

    /**
     * The handler is told first so it blocks buttons. The subclass is notified while
     * connectedDevice still holds the device, and only then is the device cleared.
     */
    void onHeadsetDisconnected() {
        buttonHandler.onStateDisconnected();
        resetAudioRoute(true);
        onDeviceDisconnected();
        connectedDevice = null;

        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager","Headset disconnected");
        }
    }

    void onHeadsetConnected(Intent intent) {
        connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // start audio two seconds after the headset connects
        new Handler().postDelayed(() -> {
            // Skips the deferred work if terminate ran, or the headset disconnected, while waiting.
            if (!initialized || connectedDevice == null) {
                return;
            }

            buttonHandler.onStateConnected();
            onDeviceConnected(connectedDevice);
            startBluetoothAudio();
        }, 2000);

        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager","Headset connected");
        }
    }

    public void startBluetoothAudio() {
        bluetoothAudioOn = true;
        onBluetoothAudioConnected();
    }

    public void initialize(Context context, int callState) {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager","initialize() " + initialized + "  isBluetoothAudioOn: " + bluetoothAudioOn + " callState: " + callState);
        }

        // The call state is stored on the current handler before onInitialize. On the first run
        // resetButtonHandler stores it again on the new handler.
        setCallStateValue(callState);
        buttonHandler.onInitialize();

        // initialized is set to true before the proxy request because ProfileListener checks it
        // when the proxy arrives. If getProfileProxy returns false, the flag drops back to false
        // and a later initialize tries again. Later calls only restart audio when the profile
        // lists a connected device.
        if (!initialized) {
            initialized = true;
            resetButtonHandler(callState);
            initialized = setupHeadsetProfile(context);
        } else {
            if (hasConnectedHeadset()) {
                startBluetoothAudio();
            }
        }
    }

    private boolean hasConnectedHeadset() {
        return headsetProfile != null && headsetProfile.getConnectedDevices() != null &&
                !headsetProfile.getConnectedDevices().isEmpty();
    }

    /**
     * Devices are matched by name, and TextUtils.equals counts two null names as equal.
     */
    boolean isDeviceConnected() {
        if (headsetProfile != null && connectedDevice != null) {
            List<BluetoothDevice> connectedDevices = headsetProfile.getConnectedDevices();

            for (BluetoothDevice device : connectedDevices) {
                if (device != null && TextUtils.equals(device.getName(), connectedDevice.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    private void setCallStateValue(int callState) {
        buttonHandler.setCallState(callState);
    }

    /**
     * Does nothing unless initialized. If the proxy has not yet arrived, only the flag is cleared,
     * and ProfileListener then closes the proxy itself. Otherwise SCO stops, buttons are blocked,
     * the route resets, the subclass is notified, the receiver is unregistered and the proxy is
     * closed, in that order.
     */
    public void terminate(Context context) {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager", "terminate()");
        }

        if (initialized) {
            initialized = false;

            if (headsetProfile != null) {
                stopBluetoothSco(context);
                buttonHandler.onTerminate();
                resetAudioRoute(true);
                onDeviceDisconnected();
                try {
                    // The receiver is registered only at the end of onServiceConnected, so a
                    // terminate issued from inside it before that point makes unregisterReceiver
                    // throw IllegalArgumentException.
                    context.getApplicationContext().unregisterReceiver(headsetReceiver);
                } catch (IllegalArgumentException iae) {
                    Logger.log("BluetoothManager","Exception unregister receiver: " + iae.getMessage());
                }

                closeHeadsetProfile();

                headsetProfile = null;
            }
        }
    }

    private void stopBluetoothSco(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.stopBluetoothSco();
    }

    /**
     * Returns false when there is no adapter or when getProfileProxy refuses the request.
     * ProfileListener receives the proxy later.
     */
    private boolean setupHeadsetProfile(Context context) {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager", "setupHeadsetProfile");
        }

        boolean result = false;

        if (bluetoothAdapter != null) {
            result = bluetoothAdapter.getProfileProxy(context, new ProfileListener(context),
                    BluetoothProfile.HEADSET);
        }

        return result;
    }

    private void closeHeadsetProfile() {
        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager", "closeHeadsetProfile");
        }

        if (headsetProfile != null) {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            }
        }
    }

    /**
     * Only the default handler supports this. The block lasts until that handler clears the flag
     * on its next event.
     */
    public void suppressButtonEvents() {
        if (buttonHandler instanceof DefaultHeadsetButtonHandler) {
            ((DefaultHeadsetButtonHandler)buttonHandler).suppressButtonEvents();
        }
    }

    private void resetButtonHandler(int callState) {
        buttonHandler = new DefaultHeadsetButtonHandler();
        buttonHandler.setCallState(callState);

        if (DebugFlags.isEnabled()) {
            Logger.log("BluetoothManager","resetBluetoothButtonhandler: added new ");
        }
    }

    /**
     * Keeps the context given to initialize, for registering the receiver and for terminate.
     */
    class ProfileListener implements BluetoothProfile.ServiceListener {
        private final Context context;

        ProfileListener(Context context) {
            this.context = context;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (DebugFlags.isEnabled()) {
                Logger.log("BluetoothManager","Profile listener onServiceConnected");
            }

            // terminate ran before the proxy arrived: it is closed again and nothing is set up.
            if (!initialized) {
                bluetoothAdapter.closeProfileProxy(profile, proxy);
                return;
            }

            headsetProfile = (BluetoothHeadset) proxy;
            List<BluetoothDevice> connectedDevices = headsetProfile.getConnectedDevices();

            if (!connectedDevices.isEmpty()) {
                // Non-audio devices are skipped, and the last audio device in the list wins. A
                // device tracked earlier stays if none qualifies.
                for (BluetoothDevice device : connectedDevices) {
                    if (isAudioDevice(device)) {
                        connectedDevice = device;
                    }
                }

                // When the profile reports devices but none is tracked after the scan, everything
                // is torn down before the receiver is registered.
                if (connectedDevice == null) {
                    terminate(context);
                    return;
                } else {
                    onDeviceConnected(connectedDevice);
                    startBluetoothAudio();

                    if (DebugFlags.isEnabled()) {
                        Logger.log("BluetoothManager","onServiceConnected after setup");
                    }
                }
            }

            // With an empty device list, the receiver is registered and connections then arrive
            // only through broadcasts.
            registerHeadsetReceiver(context);
        }

        @Override
        public void onServiceDisconnected(int profile) {

            if (DebugFlags.isEnabled()) {
                Logger.log("BluetoothManager","Profile listener onServiceDisconnected");
            }

            // After this, initialize must be called again to rebind.
            terminate(context);
        }
    }
}
