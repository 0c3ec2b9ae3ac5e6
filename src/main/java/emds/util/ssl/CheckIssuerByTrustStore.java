package emds.util.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Refuses a client whose certificate is not issued by a certificate of the trust store.
 */
public class CheckIssuerByTrustStore implements CertificateCheck {

    /**
     * @param chain the client's chain
     * @throws CertificateException if no certificate of the trust store signed the client's
     */
    public void check(X509Certificate[] chain) throws CertificateException {
        for (X509Certificate issuer : SSLHelper.getTrustStoreCertificates()) {
            if (issuer.getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())) {
                try {
                    chain[0].verify(issuer.getPublicKey());
                    return;
                }
                catch (GeneralSecurityException e) {
                    // another certificate of the trust store may have the same subject
                }
            }
        }
        throw new CertificateException("Client certificate is not issued by the trust store: " + chain[0].getIssuerX500Principal());
    }
}
