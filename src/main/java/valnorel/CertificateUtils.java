/*
 * Turns an X.509 certificate into PEM bytes in UTF-8. The DER form from getEncoded is written as
 * Base64 without line breaks and split into 64-character lines between BEGIN and END markers.
 */
package valnorel;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Certificates as the engine takes them: PEM text.
 */
public final class CertificateUtils {

    private CertificateUtils() {
    }

    /**
     * The PEM encoding of the certificate; empty when it cannot be encoded.
     */
    public static byte[] encode(X509Certificate certificate) {
        try {
            // NO_WRAP yields one unbroken string, so the loop below alone sets the line length.
            String base64 = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
            StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
            // Example: 150 Base64 characters give lines of 64, 64 and 22; Math.min keeps the last
            // slice in range.
            for (int i = 0; i < base64.length(); i += 64) {
                pem.append(base64, i, Math.min(base64.length(), i + 64)).append('\n');
            }
            pem.append("-----END CERTIFICATE-----\n");
            return pem.toString().getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            Logger.log("CertificateUtils", "encode: " + e.getMessage());
            // An encoding failure is logged and returns an empty array rather than null.
            return new byte[0];
        }
    }
}
