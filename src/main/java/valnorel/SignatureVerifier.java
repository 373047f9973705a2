/*
 * Returns true only when the signature decodes and verifies for the given data under the given
 * key. Every failure is logged and reported as false rather than thrown.
 */
package valnorel;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a store's purchase signature: SHA1withRSA over the purchase JSON, against the app's
 * Base64 public key. Without a key, data or signature nothing verifies.
 */
public final class SignatureVerifier {

    private SignatureVerifier() {
    }

    public static boolean verify(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Logger.log("SignatureVerifier", "Purchase not verified: key, data or signature missing");
            return false;
        }
        try {
            // The key text is Base64 of an X.509 SubjectPublicKeyInfo encoding. Bad Base64 throws
            // IllegalArgumentException and a bad key throws InvalidKeySpecException; both are
            // caught below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is checked as its UTF-8 bytes, so it must be passed exactly as received.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.log("SignatureVerifier", "Purchase not verified: " + e.getMessage());
            return false;
        }
    }
}
