/*
 * Turns each account entry of a parsed ProvisioningXml into a StoredAccount, with SIP over UDP as
 * the defaults, and records for each account which of username and password it lacks.
 * getAccountList fills both lists, so getUnavailableValues holds meaningful data only after it has
 * run. Index i of the maps belongs to account i of the returned list.
 */
package com.valnorel.android.accounts;

import android.content.Context;
import android.text.TextUtils;

import com.valnorel.android.phone.ValnorelApp;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnorel.StoredAccount;
import valnorel.AccountBuilder;
import valnorel.ProtocolType;
import valnorel.QrUrlException;
import valnorel.TransportType;

/**
 * The accounts of a provisioning document, and per account the values it leaves to the user,
 * keyed by their labels (pref_label_username, pref_label_password).
 */
public class ProvisioningConfig {
    private final ProvisioningXml xml;
    /**
     * One map per account, from label to field name ("username" or "password"); the map is empty
     * when the entry has both.
     */
    private final List<Map<String, String>> unavailableValues = new ArrayList<>();

    public ProvisioningConfig(ProvisioningXml xml) {
        this.xml = xml;
    }

    /**
     * Throws when the document holds no account, or one without a host or with an unknown protocol
     * ("SIP", "IAX") or transport ("UDP", "TCP", "TLS").
     */
    public List<StoredAccount> getAccountList() throws QrUrlException {
        Context context = ValnorelApp.getInstance();
        if (xml.getAccounts().isEmpty()) {
            throw new QrUrlException(context.getString(R.string.provisioning_error));
        }
        List<StoredAccount> accounts = new ArrayList<>();
        // Rebuilt on each call; if an entry throws part-way, the list holds the maps of the
        // entries before it.
        unavailableValues.clear();
        for (ProvisioningXml.AccountEntry entry : xml.getAccounts()) {
            if (TextUtils.isEmpty(entry.host)) {
                throw new QrUrlException(context.getString(R.string.provisioning_error));
            }
            StoredAccount account;
            try {
                // An empty protocol means SIP. Otherwise the protocol is trimmed and upper-cased,
                // so " iax" becomes PROTO_IAX, and an unknown name makes valueOf throw
                // IllegalArgumentException, which is turned into QrUrlException below. An empty
                // transport means UDP.
                account = new AccountBuilder(entry.host, entry.password,
                        TextUtils.isEmpty(entry.protocol) ? ProtocolType.PROTO_SIP
                                : ProtocolType.valueOf("PROTO_" + entry.protocol.trim().toUpperCase()),
                        TextUtils.isEmpty(entry.transport) ? TransportType.E_TRANSPORT_UDP
                                : TransportType.fromString(entry.transport),
                        entry.username).build(context);
            } catch (IllegalArgumentException e) {
                throw new QrUrlException(context.getString(R.string.provisioning_error));
            }
            if (!TextUtils.isEmpty(entry.name)) {
                account.setName(entry.name);
            }
            if (!TextUtils.isEmpty(entry.balanceUrl)) {
                account.setBalanceUrl(entry.balanceUrl);
            }
            accounts.add(account);

            // The keys are the localized screen labels of the missing fields; the values name the
            // field.
            Map<String, String> missing = new HashMap<>();
            if (TextUtils.isEmpty(entry.username)) {
                missing.put(context.getString(R.string.pref_label_username), "username");
            }
            if (TextUtils.isEmpty(entry.password)) {
                missing.put(context.getString(R.string.pref_label_password), "password");
            }
            unavailableValues.add(missing);
        }
        return accounts;
    }

    public List<Map<String, String>> getUnavailableValues() {
        return unavailableValues;
    }
}
