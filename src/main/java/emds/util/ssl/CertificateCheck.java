package emds.util.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * One check of the certificate chain that a client presents; SSLHelper's trust manager runs it.
 */
public interface CertificateCheck {

    /**
     * @param chain the client's chain, its own certificate first
     * @throws CertificateException if the client is refused
     */
    void check(X509Certificate[] chain) throws CertificateException;
}
