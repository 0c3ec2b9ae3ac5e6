package emds.epi.decl.server.identityservice;

/**
 * One way of making identifiers.
 */
public interface IdentityStrategy {

    /**
     * @param domain the domain the identifier is unique in, such as "hl7"
     * @param context the context of the caller, or null
     * @return a new identifier
     */
    String getStringIdentifier(String domain, Object context);
}
