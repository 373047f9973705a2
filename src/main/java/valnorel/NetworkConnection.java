/*
 * Tracks connectivity through the active network from ConnectivityManager. State listeners and the
 * single connection listener hear CONNECTED or DISCONNECTED only when it differs from the last
 * state reported. Whether calls may use the current network comes from per-type boolean
 * preferences, with cellular split into 2G, 3G and 4G by the data network type. A Wi-Fi lock is
 * created lazily, is not reference counted, and is taken only while the keep-alive preference
 * allows it. The permission receiver runs the same check as a network callback.
 */
package valnorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's network as the app sees it: connected or not, Wi-Fi or mobile, and whether the
 * user allows calls on that kind of network. Holds the Wi-Fi lock while the app runs.
 */
public class NetworkConnection {

    public enum NetworkState {
        CONNECTED,
        DISCONNECTED
    }

    public interface StateListener {
        void onStateChanged(NetworkState state);
    }

    /**
     * Told when the network the app uses changes.
     */
    public interface ConnectionListener {
        void onConnectionChanged(boolean connected);
    }

    private final ValnorelApp app;
    private final ConnectivityManager connectivityManager;
    /**
     * A copy-on-write list lets listeners be added while onNetworkChange iterates, and addIfAbsent
     * keeps each listener registered once.
     */
    private final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private ConnectionListener connectionListener;
    private WifiManager.WifiLock wifiLock;
    /**
     * Null until the first check, so the first onNetworkChange always notifies.
     */
    private NetworkState lastState;
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the check without a particular Network, because onNetworkChange does not use
            // its argument.
            onNetworkChange(null);
        }
    };

    public NetworkConnection(ValnorelApp app) {
        this.app = app;
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public BroadcastReceiver getPermissionReceiver() {
        return permissionReceiver;
    }

    public void addStateListener(StateListener listener) {
        stateListeners.addIfAbsent(listener);
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * A network came or went: listeners hear the new state when it differs from the last one.
     */
    public void onNetworkChange(Network network) {
        NetworkState state = isConnected() ? NetworkState.CONNECTED : NetworkState.DISCONNECTED;
        // Example: two callbacks that both find the network connected notify only once.
        if (state == lastState) {
            return;
        }
        lastState = state;
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
        if (connectionListener != null) {
            connectionListener.onConnectionChanged(state == NetworkState.CONNECTED);
        }
    }

    public boolean isConnected() {
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        // A network counts as connected when it has the INTERNET capability, whether or not it is
        // validated.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public boolean isConnectedOnWifi() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private boolean hasTransport(int transport) {
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        // With no active network, or no capabilities for it, the answer is false for every
        // transport.
        return capabilities != null && capabilities.hasTransport(transport);
    }

    /**
     * The current network is a kind the user allows (Wi-Fi, 2G, 3G, 4G); other networks, such
     * as Ethernet, are always allowed.
     */
    public boolean isNetworkTypeSupported() {
        SharedPreferences prefs = app.getPrefs();
        if (isConnectedOnWifi()) {
            // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports follows
            // the Wi-Fi preference.
            return prefs.getBoolean(app.getString(R.string.pref_key_run_on_wifi), true);
        }
        if (!hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return true;
        }
        int key;
        switch (mobileGeneration()) {
            case 2:
                key = R.string.pref_key_run_on_two_g;
                break;
            case 3:
                key = R.string.pref_key_run_on_three_g;
                break;
            // Generation 4 and any generation not matched above use the 4G preference.
            default:
                key = R.string.pref_key_run_on_four_g;
                break;
        }
        // Each preference defaults to true, so a setting that was never written allows calls.
        return prefs.getBoolean(app.getString(key), true);
    }

    public boolean isNetworkAllowed() {
        return isNetworkTypeSupported();
    }

    private int mobileGeneration() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        int type;
        try {
            type = telephony.getDataNetworkType();
        } catch (SecurityException e) {
            // When reading the data network type is not permitted, the device is treated as 4G.
            return 4;
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            default:
                // Types not listed above, LTE among them, count as generation 4.
                return 4;
        }
    }

    /**
     * Stores whether a kind of network may be used, then re-checks the current one.
     */
    public void setNetworkEnabled(String key, boolean enabled) {
        app.getPrefs().edit().putBoolean(key, enabled).apply();
        // Clearing the last state makes the next onNetworkChange notify listeners even when
        // connectivity did not change.
        lastState = null;
        onNetworkChange(null);
    }

    /**
     * Keeps Wi-Fi awake while the app runs, when the keep-Wi-Fi setting is on.
     */
    public void setServiceEnabled(boolean keepWifi) {
        if (keepWifi) {
            acquireWifiLock();
        } else {
            releaseWifiLock();
        }
    }

    public synchronized void acquireWifiLock() {
        // The stored keep-alive preference decides, and config 1104 is only the default while that
        // preference has never been set.
        boolean keep = app.getPrefs().getBoolean(app.getString(R.string.pref_key_keep_alive_wifi),
                ConfigFactory.getInstance().getBoolean(1104));
        if (!keep) {
            return;
        }
        // The lock is created on the first acquire and reused after that.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Valnorel:wifi");
            // Without reference counting, one release undoes any number of acquire calls.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    public synchronized void releaseWifiLock() {
        // isHeld skips release for a lock that was never acquired or is already released.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * The app stops: the Wi-Fi lock goes and listeners hear nothing more.
     */
    public void stop() {
        releaseWifiLock();
        // State listeners stay registered, and only the single connection listener is dropped.
        connectionListener = null;
    }
}
