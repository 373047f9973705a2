// Stand-in for the native VoIP engine: the SIP transports. The constant names are the values
// stored for an account's transport.
package valnorel;

public enum TransportType
{
    E_TRANSPORT_UDP,
    E_TRANSPORT_TCP,
    E_TRANSPORT_TLS;

    /**
     * Takes a constant name, or the bare transport ("udp", "TCP", ...). Throws
     * IllegalArgumentException for anything else and NullPointerException for null.
     */
    public static TransportType fromString(String value)
    {
        for (TransportType type : values())
        {
            if (type.name().equalsIgnoreCase(value)
                    || type.name().equalsIgnoreCase("E_TRANSPORT_" + value))
            {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown transport " + value.trim());
    }
}
