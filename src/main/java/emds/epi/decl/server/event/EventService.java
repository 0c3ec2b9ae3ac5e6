package emds.epi.decl.server.event;

/**
 * The event engine of the server, registered as "EventEngine".
 */
public interface EventService {

    /**
     * @return a client to publish events with
     */
    EventClient getEventClient();
}
