package valnorel;

import android.os.Build;
import android.text.TextUtils;

/**
 * Facts about the device the app adapts to.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isModelKnown() {
        return !TextUtils.isEmpty(Build.MODEL);
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
