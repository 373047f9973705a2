package valnorel;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Nonces for server checks: a reply counts only if it echoes a nonce issued here and not used yet.
 */
public class NonceManager {
    private static final SecureRandom random = new SecureRandom();
    private static final Set<Long> issued = Collections.synchronizedSet(new HashSet<>());

    public static long generate() {
        long nonce;
        do {
            nonce = random.nextLong() & Long.MAX_VALUE;
        } while (!issued.add(nonce));
        return nonce;
    }

    public static boolean isValid(long nonce) {
        return issued.contains(nonce);
    }

    public static void markUsed(long nonce) {
        issued.remove(nonce);
    }
}
