package LanveRen;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Puts certificates in chain order.
 */
class CertificateChains {
    /**
     * Orders a Vector of CertificateStructure in place: the leaf (one not self-signed that issued
     * none of the others) first, then each one's issuer; certificates outside that chain follow in
     * their order.
     */
    @SuppressWarnings("unchecked")
    public static void order(Vector certificates) {
        Vector<CertificateStructure> rest = new Vector<>(certificates);
        Vector<CertificateStructure> chain = new Vector<>();
        CertificateStructure next = null;
        for (CertificateStructure c : rest) {
            if (!issued(c, c) && rest.stream().noneMatch(o -> o != c && issued(c, o))) {
                next = c;
                break;
            }
        }
        while (next != null) {
            chain.add(next);
            rest.remove(next);
            CertificateStructure child = next;
            next = rest.stream().filter(o -> issued(o, child)).findFirst().orElse(null);
        }
        chain.addAll(rest);
        certificates.clear();
        certificates.addAll(chain);
    }

    private static boolean issued(CertificateStructure issuer, CertificateStructure cert) {
        X509Certificate c = cert.certificate;
        return c.getIssuerX500Principal().equals(issuer.certificate.getSubjectX500Principal());
    }
}
