// Stand-in for a headset vendor's SDK (button widget of vendor Bluetooth headsets): no device is
// supported, so the app never sets the vendor widget up.
package valnorel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class WidgetController
{
    private static boolean suppressed;

    public WidgetController(BluetoothHeadsetManager manager)
    {
    }

    public static boolean isSupportedDevice(BluetoothDevice device)
    {
        return false;
    }

    public static void setSuppressed(boolean value)
    {
        suppressed = value;
    }

    public void init(Context context)
    {
    }

    public void release(Context context)
    {
    }
}
