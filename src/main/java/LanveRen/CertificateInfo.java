package LanveRen;

/**
 * What is shown of a certificate: its subject and issuer names.
 */
class CertificateInfo {
    public final String subject;
    public final String issuer;

    CertificateInfo(CertificateStructure structure) {
        subject = structure.certificate.getSubjectX500Principal().getName();
        issuer = structure.certificate.getIssuerX500Principal().getName();
    }
}
