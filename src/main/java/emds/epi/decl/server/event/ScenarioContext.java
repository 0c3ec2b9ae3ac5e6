package emds.epi.decl.server.event;

/**
 * Describes the process scenario an adapter works for; the adapter's caller hands it in.
 */
public interface ScenarioContext {

    /**
     * @return the text that names the scenario in logs and events
     */
    String getFullDescription();
}
