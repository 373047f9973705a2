package com.valnorel.android.accounts;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A provisioning document from the provisioning server:
 * {@code <provisioning name="..."><account name="" host="" protocol="" transport="" username="" password="" balance_url=""/>...</provisioning>}.
 * protocol is SIP or IAX (default SIP), transport UDP, TCP or TLS (default UDP). A username or
 * password left out is asked from the user. balance_url, optional, is the provider's page that
 * answers the account's balance as text.
 */
@Root(name = "provisioning", strict = false)
public class ProvisioningXml {

    @Attribute(name = "name", required = false)
    private String provName;

    @ElementList(entry = "account", inline = true, required = false)
    private List<AccountEntry> accounts = new ArrayList<>();

    public String getProvName() {
        return provName;
    }

    public List<AccountEntry> getAccounts() {
        return accounts;
    }

    @Root(name = "account", strict = false)
    public static class AccountEntry {
        @Attribute(required = false)
        public String name;
        @Attribute(required = false)
        public String host;
        @Attribute(required = false)
        public String protocol;
        @Attribute(required = false)
        public String transport;
        @Attribute(required = false)
        public String username;
        @Attribute(required = false)
        public String password;
        @Attribute(name = "balance_url", required = false)
        public String balanceUrl;
    }
}
