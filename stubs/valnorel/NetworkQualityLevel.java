// Stand-in for the native VoIP engine: the network quality it measures for a call channel.
package valnorel;

public enum NetworkQualityLevel
{
    E_NETWORK_QUALITY_NOT_AVAILABLE,
    E_NETWORK_QUALITY_BAD,
    E_NETWORK_QUALITY_POOR,
    E_NETWORK_QUALITY_FAIR,
    E_NETWORK_QUALITY_GOOD,
    E_NETWORK_QUALITY_EXCELLENT
}
