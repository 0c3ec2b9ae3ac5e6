package emds.util.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Refuses a chain with a certificate that is expired or not yet valid.
 */
public class CertificateExpirationCheck implements CertificateCheck {

    /**
     * @param chain the client's chain
     * @throws CertificateException if a certificate is not valid now
     */
    public void check(X509Certificate[] chain) throws CertificateException {
        for (X509Certificate certificate : chain) {
            certificate.checkValidity();
        }
    }
}
