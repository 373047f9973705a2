package valnorel;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells the parts of the app that wait for a runtime permission when the user grants it.
 */
public final class PermissionRequester {

    private static final String ACTION_GRANTED = "valnorel.PERMISSION_GRANTED.";

    private PermissionRequester() {
    }

    /**
     * The network connection reads the mobile network type, which needs the phone state
     * permission; it re-reads the network once that is granted.
     */
    public static void request(Context context, NetworkConnection connection) {
        registerPermissionReceiver(context, connection.getPermissionReceiver(), Manifest.permission.READ_PHONE_STATE);
    }

    public static void onPermissionGranted(Context context, String permission) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_GRANTED + permission));
    }

    public static void registerPermissionReceiver(Context context, BroadcastReceiver receiver, String permission) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_GRANTED + permission));
    }

    public static void unregisterPermissionReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
