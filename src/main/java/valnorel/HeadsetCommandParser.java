package valnorel;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;

/**
 * Reads a headset's +XEVENT command: putting the headset on (DON) brings the call audio to it,
 * taking it off (DOFF) drops audio without that counting as a button press.
 */
public class HeadsetCommandParser {
    private final BluetoothHeadsetManager manager;

    public HeadsetCommandParser(BluetoothHeadsetManager manager) {
        this.manager = manager;
    }

    public void parse(Intent intent) {
        Object[] args = (Object[]) intent.getSerializableExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
        if (args == null || args.length == 0) {
            return;
        }
        String event = String.valueOf(args[0]);
        if ("DON".equals(event)) {
            if (CallManager.getInstance().hasActiveCalls()) {
                manager.startBluetoothAudio();
            }
        } else if ("DOFF".equals(event)) {
            manager.suppressButtonEvents();
        }
    }
}
