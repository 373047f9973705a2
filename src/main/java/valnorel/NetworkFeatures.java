/*
 * Static checks on PowerManager, fetched from the app context on each call, for Doze (device idle)
 * mode and battery saver. Doze is read only on API 23 and later and is reported as false on older
 * releases.
 */
package valnorel;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Device power states that keep the app from running in the background.
 */
public final class NetworkFeatures {

    private NetworkFeatures() {
    }

    public static boolean isDozeModeOn() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager().isDeviceIdleMode();
    }

    public static boolean isBatterySaverOn() {
        return powerManager().isPowerSaveMode();
    }

    private static PowerManager powerManager() {
        return (PowerManager) ValnorelApp.getContext().getSystemService(Context.POWER_SERVICE);
    }
}
