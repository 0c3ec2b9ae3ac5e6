package emds.util.ssl;

/**
 * The TLS versions a secure endpoint can use.
 */
public enum SecurityProtocol {
    /** TLS 1.2 */
    TLS_1_2("TLSv1.2"),
    /** TLS 1.3 */
    TLS_1_3("TLSv1.3");

    private String protocolName;

    private SecurityProtocol(String protocolName) {
        this.protocolName = protocolName;
    }

    /**
     * @return the name of the protocol for SSLContext.getInstance
     */
    public String getProtocolName() {
        return protocolName;
    }
}
