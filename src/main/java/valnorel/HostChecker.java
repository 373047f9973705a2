package valnorel;

import java.net.InetAddress;

/**
 * Checks a SIP host with the engine's URI parser and DNS: whether it resolves, and whether it is a
 * private address, which a push server outside the network cannot reach.
 */
public class HostChecker {
    private final SipWrapper engine;

    public HostChecker(SipWrapper engine) {
        this.engine = engine;
    }

    /**
     * The host parses as a SIP host and resolves.
     */
    public boolean isHostValid(String host) {
        return resolve(host) != null;
    }

    /**
     * The host is a private, loopback or link-local address (or does not resolve).
     */
    public boolean isPrivateAddress(String host) {
        InetAddress address = resolve(host);
        return address == null || address.isSiteLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isAnyLocalAddress();
    }

    /**
     * The account's server can be reached from outside, as push needs.
     */
    public boolean isPublicHost(StoredAccount account) {
        return !isPrivateAddress(account.getHost());
    }

    private InetAddress resolve(String host) {
        try {
            StringBuffer user = new StringBuffer();
            StringBuffer hostPart = new StringBuffer();
            engine.parseUri("sip:@" + host, user, hostPart);
            return InetAddress.getByName(new DomainPort(hostPart.toString()).getDomain());
        } catch (Exception e) {
            Logger.log("HostChecker", "Host " + host + " not resolved: " + e.getMessage());
            return null;
        }
    }
}
