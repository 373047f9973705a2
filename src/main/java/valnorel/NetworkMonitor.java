/*
 * Answers questions about the device's network through one NetworkStatus interface, with an
 * implementation chosen once in the constructor. ModernNetworkStatus reads the NetworkCapabilities
 * of the active network, and of every network when looking for an alternate. LegacyNetworkStatus
 * reads the older NetworkInfo API. Both map platform transport or type constants onto NetworkType,
 * using OTHER for unknown or absent networks. Both return null from getAlternateType when they
 * find no alternate. Nothing is cached: every call queries ConnectivityManager again.
 */
package valnorel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {
    public enum NetworkType { MOBILE, WIFI, VPN, ETHERNET, BLUETOOTH, OTHER }

    private final NetworkStatus impl;

    public NetworkMonitor(final ConnectivityManager connectivityManager) {
        // The implementation is fixed for the lifetime of the monitor.
        impl = AndroidVersion.supportsNetworkCapabilities() ? new ModernNetworkStatus(connectivityManager) : new LegacyNetworkStatus(connectivityManager);
    }

    /* Public API */
    public NetworkStatus getNetworkStatus() {
        return impl;
    }

    /* Modern implementation */
    class ModernNetworkStatus implements NetworkStatus {
        private final ConnectivityManager connectivityManager;
        /**
         * Order matters. getCurrentType and the multi-transport branch of getAlternateType list
         * types in this order, so cellular comes before wifi, and VPN is last.
         */
        private final int[] transportTypes = {
                NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_BLUETOOTH,
                NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_VPN
        };

        ModernNetworkStatus(ConnectivityManager cm) {
            this.connectivityManager = cm;
        }
        private NetworkCapabilities getCapabilities() {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            // Every caller treats a null result as no network.
            return connectivityManager.getNetworkCapabilities(activeNetwork);
        }

        @Override
        public boolean isConnected() {
            NetworkCapabilities capabilities = getCapabilities();
            // Needs both internet and validation, so a network that offers internet but has not
            // been validated counts as disconnected. hasInternet drops the validation check.
            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        @Override
        public NetworkType getCurrentType() {
            NetworkCapabilities capabilities = getCapabilities();
            if (capabilities == null) {
                return NetworkType.OTHER;
            }

            List<Integer> transportTypesList = new ArrayList<>();
            for (int transportType : transportTypes) {
                if (capabilities.hasTransport(transportType)) {
                    transportTypesList.add(transportType);
                }
            }
            List<NetworkType> deviceTypes = new ArrayList<>();
            for (Integer includedTransport : transportTypesList) {
                deviceTypes.add(toDeviceType(includedTransport));
            }
            // Reached when the active network uses none of the five listed transports.
            if (deviceTypes.isEmpty()) {
                return NetworkType.OTHER;
            }

            // With several transports VPN wins; otherwise the first in transportTypes order is
            // used. Wifi plus VPN gives VPN, and cellular plus wifi gives MOBILE.
            if (deviceTypes.size() > 1) {
                if (deviceTypes.contains(NetworkType.VPN)) {
                    return NetworkType.VPN;
                }
                return deviceTypes.get(0);
            }
            return deviceTypes.get(0);
        }

        /*
         * Returns the first foreground network type that differs from the current one.
         */
        @Override
        public NetworkType getAlternateType() {
            // From Android P the capabilities of all networks are scanned; earlier versions fall
            // back to the active NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                Network [] networks = connectivityManager.getAllNetworks();

                List<NetworkCapabilities> capabilities = new ArrayList<>();
                for (Network network : networks) {
                    NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(network);
                    if (cap != null)
                        capabilities.add(cap);
                }

                List<NetworkType> differentDeviceTypes = new ArrayList<>();
                for (NetworkCapabilities cap : capabilities) {
                    // A single-transport network adds its type only if it has the foreground
                    // capability. List order follows the order in which getAllNetworks returns the
                    // networks.
                    if (!hasMultipleTransports(cap)) {
                        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND))
                            differentDeviceTypes.add(NetworkType.MOBILE);
                        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND))
                            differentDeviceTypes.add(NetworkType.ETHERNET);
                        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND))
                            differentDeviceTypes.add(NetworkType.VPN);
                        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND))
                            differentDeviceTypes.add(NetworkType.WIFI);
                        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND))
                            differentDeviceTypes.add(NetworkType.BLUETOOTH);
                    } else {
                        // The first multi-transport network discards everything gathered so far.
                        // It adds its own transports in transportTypes order without the
                        // foreground check, and scanning stops; VPN over wifi yields [WIFI, VPN].
                        differentDeviceTypes.clear();
                        for (int transportType : transportTypes) {
                            if (cap.hasTransport(transportType)) {
                                differentDeviceTypes.add(toDeviceType(transportType));
                            }
                        }
                        break;
                    }
                }
                // Returns the first type that differs from getCurrentType, which is queried again
                // at each step. If the current type is VPN and the list is [WIFI, VPN], it returns
                // WIFI.
                for (NetworkType deviceType : differentDeviceTypes) {
                    if (deviceType != getCurrentType()) {
                        return deviceType;
                    }
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // Before Android P, the legacy type of the active network is returned if it
                    // differs from the capabilities-based current type.
                    NetworkType currentType = fromLegacyType(networkInfo.getType());
                    if (currentType != getCurrentType()) {
                        return currentType;
                    }

                    // For a legacy VPN, the subtype is mapped with the same legacy-type table. The
                    // second getActiveNetworkInfo call is only checked for null; the subtype comes
                    // from the earlier object.
                    if (currentType == NetworkType.VPN && connectivityManager.getActiveNetworkInfo() != null) {
                        NetworkType alternateType = fromLegacyType(networkInfo.getSubtype());
                        if (alternateType != getCurrentType()) {
                            return alternateType;
                        }
                    }
                }
            }

            // Also reached when every candidate matches the current type.
            return null;
        }

        @Override
        public boolean hasInternet() {
            NetworkCapabilities capabilities = getCapabilities();
            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }

        @Override
        public boolean hasNetwork() {
            // Any capabilities object counts, even one without internet.
            return getCapabilities() != null;
        }

        @Override
        public String toString() {
            return "NetworkCapabilities: " + getCapabilities();
        }

        /**
         * Anything outside transportTypes maps to OTHER, though both callers pass only values
         * taken from that array.
         */
        private NetworkType toDeviceType (Integer transportType) {
            switch (transportType) {
                case NetworkCapabilities.TRANSPORT_CELLULAR:
                    return NetworkType.MOBILE;
                case NetworkCapabilities.TRANSPORT_WIFI:
                    return NetworkType.WIFI;
                case NetworkCapabilities.TRANSPORT_BLUETOOTH:
                    return NetworkType.BLUETOOTH;
                case NetworkCapabilities.TRANSPORT_ETHERNET:
                    return NetworkType.ETHERNET;
                case NetworkCapabilities.TRANSPORT_VPN:
                    return NetworkType.VPN;
                default:
                    return NetworkType.OTHER;
            }
        }

        private NetworkType fromLegacyType(int legacyType) {
            switch (legacyType) {
                case ConnectivityManager.TYPE_MOBILE:
                    return NetworkType.MOBILE;
                case ConnectivityManager.TYPE_WIFI:
                    return NetworkType.WIFI;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    return NetworkType.BLUETOOTH;
                case ConnectivityManager.TYPE_VPN:
                    return NetworkType.VPN;
                case ConnectivityManager.TYPE_ETHERNET:
                    return NetworkType.ETHERNET;
                default:
                    return NetworkType.OTHER;
            }
        }

        /**
         * Counts only the five transports in transportTypes and returns true for two or more, so
         * wifi plus VPN gives 2 and true.
         */
        private boolean hasMultipleTransports(NetworkCapabilities cap) {
            int transportCount = 0;
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                transportCount += 1;
            }
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                transportCount += 1;
            }
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                transportCount += 1;
            }
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                transportCount += 1;
            }
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                transportCount += 1;
            }
            return transportCount > 1;
        }
    }

    /* Legacy implementation based on NetworkInfo */
    @SuppressWarnings("deprecation")
    class LegacyNetworkStatus implements NetworkStatus {
        private final ConnectivityManager connectivityManager;

        LegacyNetworkStatus(ConnectivityManager cm) {
            this.connectivityManager = cm;
        }

        @Override
        public boolean isConnected() {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Relies on NetworkInfo.isConnected alone, with no validation check as in the modern
            // version.
            return networkInfo != null && networkInfo.isConnected();
        }

        @Override
        public NetworkType getCurrentType() {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Uses the same mapping as fromLegacyType in the modern class.
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        return NetworkType.MOBILE;
                    case ConnectivityManager.TYPE_WIFI:
                        return NetworkType.WIFI;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        return NetworkType.BLUETOOTH;
                    case ConnectivityManager.TYPE_ETHERNET:
                        return NetworkType.ETHERNET;
                    case ConnectivityManager.TYPE_VPN:
                        return NetworkType.VPN;
                    default:
                        return NetworkType.OTHER;
                }
            }
            return NetworkType.OTHER;
        }

        @Override
        public NetworkType getAlternateType() {
            // An alternate exists only while the active network is a VPN. A subtype matching none
            // of the cases leaves the switch and returns null.
            if (getCurrentType() == NetworkType.VPN) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    switch (networkInfo.getSubtype()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            return NetworkType.MOBILE;
                        case ConnectivityManager.TYPE_WIFI:
                            return NetworkType.WIFI;
                        case ConnectivityManager.TYPE_BLUETOOTH:
                            return NetworkType.BLUETOOTH;
                        case ConnectivityManager.TYPE_ETHERNET:
                            return NetworkType.ETHERNET;
                        case ConnectivityManager.TYPE_VPN:
                            return NetworkType.VPN;
                    }
                }
            }

            return null;
        }


        @Override
        public boolean hasInternet() {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Counts a connecting network as well, so it is looser than isConnected.
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        @Override
        public boolean hasNetwork() {
            return connectivityManager.getActiveNetworkInfo() != null;
        }

        @Override
        public String toString() {
            return "NetworkInfo: " + connectivityManager.getActiveNetworkInfo();
        }
    }

    /**
     * Shared by both implementations; each method reads live platform state.
     */
    interface NetworkStatus {
        boolean isConnected();
        NetworkType getCurrentType();
        NetworkType getAlternateType();
        boolean hasInternet();
        boolean hasNetwork();
    }
}
