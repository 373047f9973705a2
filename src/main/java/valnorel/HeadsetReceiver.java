/*
 * Receives the headset broadcasts registered by BluetoothHeadsetManager and turns them into its
 * manager callbacks. Connection-state changes map to connect or disconnect, and audio-state
 * changes map to audio connect or disconnect when the state really changed. Vendor-specific events
 * are passed to a new HeadsetCommandParser when their command is "+XEVENT".
 */
package valnorel;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetReceiver extends BroadcastReceiver {
    private final BluetoothHeadsetManager manager;

    HeadsetReceiver(BluetoothHeadsetManager btManager) {
        manager = btManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A broadcast with no action is ignored, and so is any action not matched below.
        if (action == null) {
            return;
        }

        switch (action) {
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                handleConnectionStateChange(intent, action);
                break;
            case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                handleAudioStateChange(intent, action);
                break;
            case BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT:
                handleVendorEvent(intent, action);
                break;
        }
    }

    private void handleVendorEvent(Intent intent, String action) {
        String extraCmd = intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);

        if (extraCmd != null) {
            handleVendorCommand(intent, extraCmd);
        }

        if (DebugFlags.isEnabled()) {
            Logger.log("HeadsetReceiver", "onVendorSpecificHeadsetEvent: "
                    + "\nAction = " + action
                    + "\nExtra command = " + extraCmd);
        }
    }

    private void handleAudioStateChange(Intent intent, String action) {
        // A missing state counts as audio disconnected. A missing previous state reads as -1, so
        // it always counts as a change.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);

        switch (state) {
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                // A repeat with an unchanged state is dropped. States other than these two, such
                // as connecting, are ignored.
                if (prevState != state) {
                    manager.onHeadsetAudioConnected();
                }
                break;
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                if (prevState != state) {
                    manager.onHeadsetAudioDisconnected();
                }
                break;
        }

        if (DebugFlags.isEnabled()) {
            Logger.log("HeadsetReceiver", "onAudioStateChanged: "
                    + "\nAction = " + action
                    + "\nState = " + state);
        }
    }



    private void handleConnectionStateChange(Intent intent, String action) {
        // A missing state counts as disconnected and triggers onHeadsetDisconnected. Intermediate
        // states are ignored.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);

        switch (state) {
            case BluetoothHeadset.STATE_CONNECTED:
                manager.onHeadsetConnected(intent);
                break;
            case BluetoothHeadset.STATE_DISCONNECTED:
                manager.onHeadsetDisconnected();
                break;
        }

        if (DebugFlags.isEnabled()) {
            Logger.log("HeadsetReceiver", "onConnectionStateChanged: "
                    + "\nAction = " + action
                    + "\nState = " + state);
        }
    }



    private void handleVendorCommand(Intent intent, String extraCmd) {
        // Only "+XEVENT" is handled, and every other command is just logged.
        switch (extraCmd) {
            case "+XEVENT":
                processAtCommand(intent);
                break;
        }

        if (DebugFlags.isEnabled()) {
            Logger.log("HeadsetReceiver", "handleVendorSpecificCommand: "
                    + " extraCmd: " + extraCmd);
        }
    }


    private void processAtCommand(Intent intent) {
        // A fresh parser is built for each event, bound to the same manager.
        HeadsetCommandParser parser = new HeadsetCommandParser(manager);
        parser.parse(intent);
    }
}
