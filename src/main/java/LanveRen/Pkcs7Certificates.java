/*
 * Parses a PKCS#7 blob by collecting the certificates of its SignedData root and ordering them
 * with CertificateChains.order. It keeps the blob and an info object built from the first
 * certificate.
 */
package LanveRen;

import java.util.Vector;

/**
 *  Certificate blob wrapper
 */
class Pkcs7Certificates {
    public Vector certificates = new Vector<>();
    public byte content[] = ByteArrays.EMPTY;
    public CertificateInfo firstCertificate = null;

    public void parsePkcs7(byte aContent[]) {
        Asn1Parser parser = new Asn1Parser();
        parser.parse(aContent);
        // Any other root throws code 271 before any field is changed.
        if (!(parser.root.value instanceof SignedData))
            throw new CryptoException(271, "Blob is not a correct PKCS7 structure.");

        SignedData signedData = (SignedData) parser.root.value;
        for (int k = 0; k < signedData.certificates.count(); k++)
            certificates.add(signedData.certificates.get(k));

        CertificateChains.order(certificates);

        content = aContent;

        // With no certificates, firstCertificate is null.
        firstCertificate =
            (certificates.size() == 0)
                ? null
                : new CertificateInfo((CertificateStructure) certificates.get(0));
    }
}
