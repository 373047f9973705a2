/*
 * A type 5 statistics entry that records a connectivity change. The constructor is private, so
 * fromConnectivity is the only way to create one. It stamps the current wall-clock time and takes
 * the detailed state and network type from the Connectivity value. getBody writes them as
 * "timestamp,stateCode,type".
 */
package valnorel;

import android.net.NetworkInfo.DetailedState;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;

public class NetworkStateEvent extends StatisticsEntry {

    private final long timestamp;
    private final DetailedState detailedState;
    private final int networkType;

    private NetworkStateEvent(long timestamp, DetailedState detailedState, int networkType) {
        super(5);
        this.detailedState = detailedState;
        this.timestamp = timestamp;
        this.networkType = networkType;
    }

    @Override
    public String getBody() {
        return String.valueOf(timestamp) + ',' + String.valueOf(detailedStateCode(detailedState))
                + ',' + String.valueOf(networkType);
    }

    public static NetworkStateEvent fromConnectivity(Connectivity connectivity) {
        return new NetworkStateEvent(System.currentTimeMillis(), connectivity.detailedState(), connectivity.type());
    }

    /**
     * Maps each listed DetailedState to the explicit code from 1 to 12 given here, so the stored
     * codes do not follow enum ordinals. Any other value, including null, gives -1. For example,
     * CONNECTED at time 1000 with network type t gives the body "1000,6,t".
     */
    private static int detailedStateCode(DetailedState detailedState) {
        if (detailedState == DetailedState.IDLE) {
            return 1;
        } else if (detailedState == DetailedState.SCANNING) {
            return 2;
        } else if (detailedState == DetailedState.CONNECTING) {
            return 3;
        } else if (detailedState == DetailedState.AUTHENTICATING) {
            return 4;
        } else if (detailedState == DetailedState.OBTAINING_IPADDR) {
            return 5;
        } else if (detailedState == DetailedState.CONNECTED) {
            return 6;
        } else if (detailedState == DetailedState.SUSPENDED) {
            return 7;
        } else if (detailedState == DetailedState.DISCONNECTING) {
            return 8;
        } else if (detailedState == DetailedState.DISCONNECTED) {
            return 9;
        } else if (detailedState == DetailedState.FAILED) {
            return 10;
        } else if (detailedState == DetailedState.BLOCKED) {
            return 11;
        } else if (detailedState == DetailedState.VERIFYING_POOR_LINK) {
            return 12;
        }
        return -1;
    }
}
