package LanveRen;

import java.security.GeneralSecurityException;

/**
 * The driver's normal check, used while the platform validator is off: the JDK's default trust
 * store.
 */
public final class DefaultTrustManager extends KeyStoreTrustManager {
    public static final TrustManagerProvider INSTANCE;

    static {
        try {
            INSTANCE = new DefaultTrustManager();
        } catch (GeneralSecurityException x) {
            throw new IllegalStateException(x);
        }
    }

    private DefaultTrustManager() throws GeneralSecurityException {
        super(null);
    }
}
