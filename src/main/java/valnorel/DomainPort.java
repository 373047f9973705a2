package valnorel;

/**
 * A hostname as typed, split into domain and port: "host:5060" has a port, "host" has none.
 */
public class DomainPort {
    private final String domain;
    private final int port;

    public DomainPort(String hostname) {
        String host = hostname.trim();
        int colon = host.indexOf(':');
        // Only one colon can separate a port; more colons are an IPv6 address.
        if (colon > 0 && colon == host.lastIndexOf(':') && host.substring(colon + 1).matches("\\d{1,5}")) {
            domain = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        } else {
            domain = host;
            port = -1;
        }
    }

    public boolean hasPort() {
        return port > 0;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return hasPort() ? domain + ":" + port : domain;
    }
}
