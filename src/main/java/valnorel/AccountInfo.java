/*
 * Holds the server, protocol, transport and push fields of a stored account, each with a default
 * for a fresh one: empty host, SIP, the UDP transport name, enabled, the free edition, no push, no
 * RTP relay and no AccountConfig. Some getter pairs read the same field (getProtocolType and
 * getProtocol, isActive and isEnabled), so a setter shows up through either name. The fields are
 * protected, so subclasses may read and write them directly.
 */
package valnorel;

/**
 * A stored account as the engine and push setup see it: server, protocol, transport and push
 * settings.
 */
public class AccountInfo extends CoreAccount {

    public enum Edition {
        FREE,
        PRO
    }

    protected String host = "";
    protected ProtocolType protocolType = ProtocolType.PROTO_SIP;
    /**
     * Kept as a constant name string; Account turns it back into a TransportType with
     * TransportType.fromString before handing it to the engine.
     */
    protected String transport = TransportType.E_TRANSPORT_UDP.toString();
    /**
     * Backs both isActive and isEnabled, and only setEnabled changes it;
     * Account.refreshSipSettings registers again only while it is true.
     */
    protected boolean active = true;
    protected boolean pushEnabled;
    protected String pushHost = "";
    protected boolean rtpRelayEnabled;
    protected Edition edition = Edition.FREE;
    /**
     * Stays null until setAccountConfig is called.
     */
    protected AccountConfig accountConfig;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public ProtocolType getProtocol() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    /**
     * The TransportType constant name.
     */
    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public String getPushHost() {
        return pushHost;
    }

    public void setPushHost(String pushHost) {
        this.pushHost = pushHost;
    }

    public boolean isRtpRelayEnabled() {
        return rtpRelayEnabled;
    }

    public void setRtpRelayEnabled(boolean rtpRelayEnabled) {
        this.rtpRelayEnabled = rtpRelayEnabled;
    }

    public Edition getEdition() {
        return edition;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    /**
     * The account's proxy features from the push_config table; null when it has none.
     */
    public AccountConfig getAccountConfig() {
        return accountConfig;
    }

    public void setAccountConfig(AccountConfig accountConfig) {
        this.accountConfig = accountConfig;
    }
}
