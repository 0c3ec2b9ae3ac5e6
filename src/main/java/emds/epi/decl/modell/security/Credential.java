package emds.epi.decl.modell.security;

import java.security.cert.X509Certificate;

/**
 * A credential of the model: a user's or a signer's certificate.
 */
public class Credential {
    private X509Certificate certificate;

    /**
     * @param certificate the certificate
     */
    public Credential(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * @return the certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }
}
