package valnorel;

/**
 * A push or media proxy: host (with port), transport protocol and display name.
 */
public class ProxyServer {

    private final String host;
    private final String protocol;
    private final String name;

    public ProxyServer(String host, String protocol, String name) {
        this.host = host;
        this.protocol = protocol;
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getName() {
        return name;
    }

    /**
     * The address the engine is given for this proxy.
     */
    public String getAddress() {
        return host;
    }
}
