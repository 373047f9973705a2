package valnorel;

/**
 * What the detection page found out about the server: the protocol and transport to use.
 */
public class DetectionResult {
    private final ProtocolType protocol;
    private final TransportType transport;

    public DetectionResult(ProtocolType protocol, TransportType transport) {
        this.protocol = protocol;
        this.transport = transport;
    }

    public ProtocolType getProtocol() {
        return protocol;
    }

    public TransportType getTransport() {
        return transport;
    }
}
