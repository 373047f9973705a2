/*
 * Names the steps of a Bluetooth headset connection and maps integer codes onto them.
 */
package valnorel;

public enum BluetoothConnectionState {
    WAITING_TO_CONNECT,
    STARTED,
    FOUND_CLASSIC_HEADSET,
    REUSING_CONNECTION,
    BLE_SCANNING_,
    FOUND_BP_SERVICE,
    CONNECTING_TO_BLE,
    READING_HEADSET_VALUES,
    USING_BT_CLASSIC,
    OTHER;

    /**
     * Codes 0 to 8 map in declaration order, for example 4 gives BLE_SCANNING_. Any other value,
     * including negatives, gives OTHER.
     */
    public static BluetoothConnectionState fromCode(int code) {
        switch (code) {
            case 0:
                return WAITING_TO_CONNECT;
            case 1:
                return STARTED;
            case 2:
                return FOUND_CLASSIC_HEADSET;
            case 3:
                return REUSING_CONNECTION;
            case 4:
                return BLE_SCANNING_;
            case 5:
                return FOUND_BP_SERVICE;
            case 6:
                return CONNECTING_TO_BLE;
            case 7:
                return READING_HEADSET_VALUES;
            case 8:
                return USING_BT_CLASSIC;
            default:
                return OTHER;
        }
    }
}
