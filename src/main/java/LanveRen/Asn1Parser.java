package LanveRen;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads a DER blob. Only PKCS#7 signed data is understood: its root then holds a SignedData;
 * for anything else the root's value is null.
 */
class Asn1Parser {
    static class Node {
        public Object value;
    }

    public Node root = new Node();

    public void parse(byte[] blob) {
        try {
            SignedData signedData = new SignedData();
            for (Object cert : CertificateFactory.getInstance("X.509")
                    .generateCertPath(new ByteArrayInputStream(blob), "PKCS7").getCertificates()) {
                signedData.certificates.add(new CertificateStructure((X509Certificate) cert));
            }
            root.value = signedData;
        } catch (CertificateException x) {
            root.value = null;
        }
    }
}
