package LanveRen;

import java.security.cert.X509Certificate;

/**
 * One X.509 certificate of a PKCS#7 blob.
 */
class CertificateStructure {
    public final X509Certificate certificate;

    CertificateStructure(X509Certificate certificate) {
        this.certificate = certificate;
    }
}
