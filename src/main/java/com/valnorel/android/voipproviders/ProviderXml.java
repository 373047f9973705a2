package com.valnorel.android.voipproviders;

import java.io.Serializable;

/**
 * One VoIP provider of the providers page, as read from the provider list (res/xml/providers.xml).
 */
public class ProviderXml implements Serializable {
    private final String providerName;
    private final String host;
    private final String signUpUrl;

    public ProviderXml(String providerName, String host, String signUpUrl) {
        this.providerName = providerName;
        this.host = host;
        this.signUpUrl = signUpUrl;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getHost() {
        return host;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }
}
