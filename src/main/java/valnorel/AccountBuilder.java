package valnorel;

import android.content.Context;
import android.text.TextUtils;

/**
 * Makes a new, enabled account from what the wizard found out: server, credentials, protocol and
 * transport, with the SIP settings' config defaults. It is named user@host.
 */
public class AccountBuilder {
    private final String host;
    private final String password;
    private final ProtocolType protocol;
    private final TransportType transport;
    private final String username;

    public AccountBuilder(String host, String password, ProtocolType protocol, TransportType transport, String username) {
        this.host = host;
        this.password = password;
        this.protocol = protocol;
        this.transport = transport;
        this.username = username;
    }

    public StoredAccount build(Context context) {
        StoredAccount account = new StoredAccount();
        account.setName(AccountsHelper.formatName(TextUtils.isEmpty(username) ? host : username + "@" + host));
        account.setHost(host);
        account.setUsername(username != null ? username : "");
        account.setPassword(password != null ? password : "");
        account.setProtocolType(protocol);
        account.setTransport(transport.toString());
        account.setEnabled(true);
        if (protocol == ProtocolType.PROTO_SIP) {
            // The defaults a new account gets on its settings screen.
            AppConfig config = ConfigFactory.getConfig();
            account.setUseStun(config.getString(228));
            account.setKeepAliveType(config.getString(222));
            account.setDtmfStyle(config.getString(234));
            account.setSubscribeMwi(config.getString(235));
        }
        return account;
    }
}
