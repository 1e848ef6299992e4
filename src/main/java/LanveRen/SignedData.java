package LanveRen;

import java.util.ArrayList;

/**
 * The content of PKCS#7 signed data that is used: its certificates, in stored order.
 */
class SignedData {
    static class Certificates extends ArrayList<CertificateStructure> {
        public int count() {
            return size();
        }
    }

    public final Certificates certificates = new Certificates();
}
