package valnorel;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class AndroidVersion {

    private AndroidVersion() {
    }

    private static boolean atLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isAtLeastJellyBeanMr1() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    /** RTL layout direction exists from API 17. */
    public static boolean supportsRtl() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    /** AudioManager.getProperty exists from API 17. */
    public static boolean supportsAudioProperties() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    /** Drawable.setAutoMirrored exists from API 19. */
    public static boolean supportsAutoMirror() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean hasLollipop() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isAtLeastLollipop() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** ConnectivityManager.getActiveNetwork exists from API 23. */
    public static boolean supportsNetworkCapabilities() {
        return atLeast(Build.VERSION_CODES.M);
    }

    public static boolean isOreoOrLater() {
        return atLeast(Build.VERSION_CODES.O);
    }

    /** From Android 10 the ring vibration follows the system setting only. */
    public static boolean hasVibrationIssue() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    public static boolean isAtLeastS() {
        return atLeast(Build.VERSION_CODES.S);
    }

    /** BLUETOOTH_CONNECT is a runtime permission from Android 12. */
    public static boolean isBluetoothPermissionNeeded() {
        return atLeast(Build.VERSION_CODES.S);
    }

    /** From Android 12 reading the phone call state needs READ_PHONE_STATE at run time. */
    public static boolean needsPhoneStatePermission() {
        return atLeast(Build.VERSION_CODES.S);
    }

    /** From Android 12 the call-state listener needs the phone-state permission to start. */
    public static boolean limitsBackgroundStart() {
        return atLeast(Build.VERSION_CODES.S);
    }

    /** From Android 12 a foreground service may not be started from the background. */
    public static boolean useDirectStatusNotification() {
        return atLeast(Build.VERSION_CODES.S);
    }
}
