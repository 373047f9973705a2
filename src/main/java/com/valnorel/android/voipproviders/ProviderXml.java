package com.valnorel.android.voipproviders;

import java.io.Serializable;

/**
 * One VoIP provider of the providers page, as read from the provider list (res/xml/providers.xml).
 */
public class ProviderXml implements Serializable {
    private final String providerName;
    private final String signUpUrl;
    private final String qrId;

    public ProviderXml(String providerName, String signUpUrl, String qrId) {
        this.providerName = providerName;
        this.signUpUrl = signUpUrl;
        this.qrId = qrId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    /**
     * The provider's id on the provisioning server: its accounts are provisioned from there.
     */
    public String getQrId() {
        return qrId;
    }
}
