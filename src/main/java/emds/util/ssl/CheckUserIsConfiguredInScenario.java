package emds.util.ssl;

import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * Refuses a client whose certificate is not the certificate of a user of the process scenario.
 * The users of each scenario are server configuration: the server's start registers them as a
 * Map from scenario ID to the users' credentials under the name SCENARIO_USERS.
 */
public class CheckUserIsConfiguredInScenario implements CertificateCheck {
    /** The ServiceRegistry name of the Map from scenario ID to List of user Credentials */
    public static final String SCENARIO_USERS = "ScenarioUsers";

    private String processScenarioID;

    /**
     * @param processScenarioID the ID of the process scenario
     */
    public CheckUserIsConfiguredInScenario(String processScenarioID) {
        this.processScenarioID = processScenarioID;
    }

    /**
     * @param chain the client's chain
     * @throws CertificateException if the client's certificate is no user's of the scenario
     */
    @SuppressWarnings("unchecked")
    public void check(X509Certificate[] chain) throws CertificateException {
        Map<String, List<Credential>> scenarioUsers = (Map<String, List<Credential>>) ServiceRegistry.getServiceInstance(SCENARIO_USERS, Map.class);
        List<Credential> users = scenarioUsers == null ? null : scenarioUsers.get(processScenarioID);
        if (users != null) {
            for (Credential user : users) {
                if (user.getCertificate().equals(chain[0])) {
                    return;
                }
            }
        }
        throw new CertificateException("Client " + chain[0].getSubjectX500Principal() + " is not a user of scenario " + processScenarioID);
    }
}
