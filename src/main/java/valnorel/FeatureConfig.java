package valnorel;

import java.util.List;

/**
 * One proxy feature of an account: its servers, the first being the one in use, and its options.
 */
public class FeatureConfig {

    private final List<ProxyServer> servers;
    private final ProxyOptions options;

    public FeatureConfig(List<ProxyServer> servers, ProxyOptions options) {
        this.servers = servers;
        this.options = options;
    }

    public ProxyServer getPrimaryServer() {
        return servers.isEmpty() ? null : servers.get(0);
    }

    public ProxyOptions getPurchaseInfo() {
        return options;
    }
}
