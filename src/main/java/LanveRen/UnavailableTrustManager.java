/*
 * Every client and server certificate chain is rejected with a CertificateException, and no issuer
 * is accepted, so any TLS handshake that relies on this manager fails.
 */
package LanveRen;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Stands where the platform validator failed to start: it trusts nothing.
 */
public final class UnavailableTrustManager implements TrustManagerProvider {
    /**
     * There is one shared instance because the class holds no state, and the private constructor
     * keeps it the only one.
     */
    public static final TrustManagerProvider INSTANCE = new UnavailableTrustManager();

    private UnavailableTrustManager() {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("The platform SSL validator is not available.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("The platform SSL validator is not available.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
