package com.valnorel.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.valnorel.android.context.database.model.TLSCertInfoModelParcel;
import com.zoiperpremium.android.app.R;

import java.nio.charset.StandardCharsets;

import valnorel.AccountException;
import valnorel.AppDatabase;
import valnorel.CallUtils;
import valnorel.CertificateInfo;
import valnorel.Logger;
import valnorel.VoipContext;

/**
 * A server's TLS certificate failed the checks: the user trusts it (stored as a trusted certificate
 * and handed to the engine, whose TLS settings are refreshed) or declines it.
 */
public class CertErrorActivity extends BaseAppCompatActivity {

    private CertificateInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_error);
        TLSCertInfoModelParcel parcel = getIntent().getParcelableExtra("info_parcel");
        if (parcel == null) {
            finish();
            return;
        }
        info = parcel.getInfo();
        ((TextView) findViewById(R.id.cert_error_text)).setText(getString(R.string.cert_error_message,
                info.getProduct(), info.getSubject(), info.getErrorCode()));
        findViewById(R.id.cert_error_trust).setOnClickListener(v -> trust());
        findViewById(R.id.cert_error_decline).setOnClickListener(v -> decline());
    }

    private void trust() {
        byte[] certificate = info.getCertificate();
        AppDatabase.getInstance().addTrustedCertificate(new String(certificate, StandardCharsets.UTF_8));
        VoipContext voipContext = VoipContext.getInstance();
        try {
            voipContext.addTrustedCertificate(certificate);
            voipContext.refreshTlsSettings();
        } catch (AccountException e) {
            Logger.error("CertErrorActivity", "trusting failed: " + e.getMessage());
        }
        // The next error of this server is shown again.
        voipContext.getCertErrors().remove(info.getProduct());
        finish();
    }

    /**
     * No longer pending: the main screen does not ask again, and the same error is refused quietly.
     */
    private void decline() {
        CallUtils.declineCertificate(info.getProduct(), info.getErrorCode());
        VoipContext.getInstance().getCertErrors().remove(info.getProduct());
        finish();
    }
}
