package emds.util.ssl;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Refuses a client whose certificate is not signed by the certificate of the trusted signer.
 */
public class CheckTrustedSigner implements CertificateCheck {
    private NamedReference<Credential> signer;

    /**
     * @param signer the credential of the trusted signer
     */
    public CheckTrustedSigner(NamedReference<Credential> signer) {
        this.signer = signer;
    }

    /**
     * @param chain the client's chain
     * @throws CertificateException if the client's certificate is not signed by the signer
     */
    public void check(X509Certificate[] chain) throws CertificateException {
        try {
            chain[0].verify(signer.getTarget().getCertificate().getPublicKey());
        }
        catch (GeneralSecurityException e) {
            throw new CertificateException("Client certificate is not signed by trusted signer " + signer.getName(), e);
        }
    }
}
