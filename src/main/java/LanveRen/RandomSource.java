package LanveRen;

import java.security.SecureRandom;

public class RandomSource {
    SecureRandom rNG;

    /**
     * Any creation failure surfaces as a RuntimeException, so a constructed instance always has a
     * generator.
     */
    public RandomSource() {
        try {
            rNG = SecureRandoms.create(null);
        } catch (Exception aEx) {
            throw new RuntimeException("Failed to initialize random number generator.");
        }
    }

    public void fillRandomBytes(byte[] aBytes) {
        rNG.nextBytes(aBytes);
    }
}
