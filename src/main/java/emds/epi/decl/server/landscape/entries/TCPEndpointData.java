package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.util.ssl.SecurityProtocol;

/**
 * The settings of a TCP inbound endpoint, set by the caller of the worker pool.
 */
public class TCPEndpointData {
    private int port;
    private int connection;
    private int connectionTimeout;
    private int idleTimeout;
    private boolean secureConnection;
    private SecurityProtocol protocol;
    private boolean authenticated;
    private NamedReference<Credential> trustedSigner;
    private boolean sendAcceptedIssuers;
    private String processScenarioID;

    /** @return the port to listen on */
    public int getPort() {
        return port;
    }

    /** @param port the port to listen on */
    public void setPort(int port) {
        this.port = port;
    }

    /** @return the number of clients served at once (the worker count) */
    public int getConnection() {
        return connection;
    }

    /** @param connection the number of clients served at once (the worker count) */
    public void setConnection(int connection) {
        this.connection = connection;
    }

    /** @return seconds the pool waits for a free worker before it looks for idle ones; 0 waits without limit */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /** @param connectionTimeout seconds the pool waits for a free worker; 0 waits without limit */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /** @return the client's read timeout in seconds; 0 sets none */
    public int getIdleTimeout() {
        return idleTimeout;
    }

    /** @param idleTimeout the client's read timeout in seconds; 0 sets none */
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /** @return true to listen with TLS */
    public boolean isSecureConnection() {
        return secureConnection;
    }

    /** @param secureConnection true to listen with TLS */
    public void setSecureConnection(boolean secureConnection) {
        this.secureConnection = secureConnection;
    }

    /** @return the TLS protocol of a secure connection */
    public SecurityProtocol getProtocol() {
        return protocol;
    }

    /** @param protocol the TLS protocol of a secure connection */
    public void setProtocol(SecurityProtocol protocol) {
        this.protocol = protocol;
    }

    /** @return true if a client must present a certificate that passes the checks */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /** @param authenticated true if a client must present a certificate that passes the checks */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /** @return the credential whose certificate must sign the client's, or null */
    public NamedReference<Credential> getTrustedSigner() {
        return trustedSigner;
    }

    /** @param trustedSigner the credential whose certificate must sign the client's, or null */
    public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
        this.trustedSigner = trustedSigner;
    }

    /** @return true to check the client's issuer by the trust store and name its subjects to the client */
    public boolean isSendAcceptedIssuers() {
        return sendAcceptedIssuers;
    }

    /** @param sendAcceptedIssuers true to check the client's issuer by the trust store and name its subjects to the client */
    public void setSendAcceptedIssuers(boolean sendAcceptedIssuers) {
        this.sendAcceptedIssuers = sendAcceptedIssuers;
    }

    /** @return the ID of the process scenario whose users may connect */
    public String getProcessScenarioID() {
        return processScenarioID;
    }

    /** @param processScenarioID the ID of the process scenario whose users may connect */
    public void setProcessScenarioID(String processScenarioID) {
        this.processScenarioID = processScenarioID;
    }
}
