package valnorel;

/**
 * The enterprise activation server, which the engine talks to: the answer comes back as the
 * engine's onCallLogged callback (VoipContext), which hands it to CertManagerHolder.
 */
public class CertServer {

    public void authenticate(String username, String password) {
        try {
            VoipContext.getInstance().requestCertificate(username, password);
        } catch (AccountException e) {
            Logger.log("CertServer", "Activation not requested: " + e.getMessage());
        }
    }

    public void clearCache() {
        AppDatabase.getInstance().clearCertificateCache();
    }
}
