package emds.epi.impl.identityservice;

import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.identityservice.IdentityStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * The identity service that the server registers as "IdentityService". Its LOCALIDENT strategy
 * gives a locally incrementing serial number, counted for each domain from 1.
 */
public class LocalIdentityService implements IdentityService {
    private Map<String, Long> counters = new HashMap<String, Long>();

    private IdentityStrategy localIdent = new IdentityStrategy() {
        public String getStringIdentifier(String domain, Object context) {
            synchronized (counters) {
                Long next = counters.containsKey(domain) ? counters.get(domain) + 1 : 1L;
                counters.put(domain, next);
                return next.toString();
            }
        }
    };

    /**
     * @param strategyName "LOCALIDENT"
     * @return the strategy, or null for any other name
     */
    public IdentityStrategy getStrategy(String strategyName) {
        return "LOCALIDENT".equals(strategyName) ? localIdent : null;
    }
}
