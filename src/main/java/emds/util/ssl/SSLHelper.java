package emds.util.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Creates the SSLContext of a secure server endpoint. The server's key comes from the key store
 * named by the settings javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword; clients are
 * checked by a list of CertificateCheck.
 */
public class SSLHelper {
    private String protocol = "TLS";

    /**
     * @param protocol the TLS protocol name, such as "TLSv1.3"
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * @param certChecks the checks a client's certificate must pass, or null for the JDK's trust
     *                   manager when clients are not authenticated
     * @param sendAcceptedIssuers true to name the subjects of the trust store as accepted issuers
     *                            to the client; false names none
     * @return the context
     * @throws Exception if the key store cannot be read or the context not created
     */
    public SSLContext createServerContext(final List<CertificateCheck> certChecks, final boolean sendAcceptedIssuers) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
        try {
            keyStore.load(in, password);
        }
        finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);

        TrustManager[] trustManagers = null;
        if (certChecks != null) {
            trustManagers = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    for (CertificateCheck check : certChecks) {
                        check.check(chain);
                    }
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    checkClientTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    try {
                        return sendAcceptedIssuers ? getTrustStoreCertificates() : new X509Certificate[0];
                    }
                    catch (CertificateException e) {
                        throw new IllegalStateException(e);
                    }
                }
            } };
        }
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(keyManagers.getKeyManagers(), trustManagers, null);
        return context;
    }

    /**
     * @return the certificates of the trust store javax.net.ssl.trustStore, else of the JDK's own
     * @throws CertificateException if the trust store cannot be read
     */
    static X509Certificate[] getTrustStoreCertificates() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers();
        }
        catch (GeneralSecurityException e) {
            throw new CertificateException("Trust store cannot be read", e);
        }
    }
}
