/*
 * Fills caller arrays with bytes from a SecureRandom made once at construction. A failure to
 * create it becomes an unchecked RuntimeException.
 */
package LanveRen;

import java.security.SecureRandom;

public class RandomSource {
    SecureRandom rng;

    public RandomSource() {
        try {
            rng = SecureRandoms.create(null);
        } catch (Exception aEx) {
            throw new RuntimeException("Failed to initialize random number generator.");
        }
    }

    public void fillRandomBytes(byte[] aBytes) {
        rng.nextBytes(aBytes);
    }
}
