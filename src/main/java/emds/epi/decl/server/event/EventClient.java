package emds.epi.decl.server.event;

/**
 * Publishes events to the event engine.
 */
public interface EventClient {

    /**
     * Delivers the event at once, without buffering.
     * @param event the event
     */
    void publishEventEnforced(SystemEvent event);
}
