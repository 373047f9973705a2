package valnorel;

import java.util.HashSet;
import java.util.Set;

/**
 * Call-time rules for certificate errors: a certificate the user declined stays declined, and no
 * certificate screen interrupts a call.
 */
public final class CallUtils {
    private static final Set<String> declined = new HashSet<>();

    private CallUtils() {
    }

    public static boolean isInCall() {
        return CallManager.getInstance().hasActiveCalls();
    }

    public static boolean isCertDialogSuppressed() {
        return isInCall();
    }

    public static synchronized void declineCertificate(String product, String errorCode) {
        declined.add(product + "/" + errorCode);
    }

    public static synchronized boolean isCertErrorHandled(String product, String errorCode) {
        return declined.contains(product + "/" + errorCode);
    }

    /**
     * The user declined this certificate before: the connection stays refused without asking.
     */
    public static void handleCertError(VoipContext voipContext, String product, AppDatabase config, byte[] certificate) {
        Logger.log("CallUtils", "certificate of " + product + " was declined, connection refused");
    }
}
