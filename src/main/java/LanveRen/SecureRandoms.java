package LanveRen;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Makes secure random generators.
 */
public class SecureRandoms {
    /** The platform's default generator when algorithm is null, else the named one. */
    public static SecureRandom create(String algorithm) throws NoSuchAlgorithmException {
        return algorithm == null ? new SecureRandom() : SecureRandom.getInstance(algorithm);
    }
}
