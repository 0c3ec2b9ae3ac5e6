package emds.epi.decl.server.identityservice;

/**
 * Gives identifiers, such as message control IDs, by named strategies.
 */
public interface IdentityService {

    /**
     * @param strategyName the name of the strategy, such as "LOCALIDENT"
     * @return the strategy, or null if there is none of that name
     */
    IdentityStrategy getStrategy(String strategyName);
}
