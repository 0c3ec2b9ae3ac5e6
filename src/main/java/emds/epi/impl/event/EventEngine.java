package emds.epi.impl.event;

import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.SystemEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The event engine that the server registers as "EventEngine": its client writes each event to
 * the log "emds.runtime.event" at once. The events raised here are all errors, so they are
 * logged as SEVERE.
 */
public class EventEngine implements EventService, EventClient {
    private static Logger logger = Logger.getLogger("emds.runtime.event");

    /**
     * @return this engine, which delivers events itself
     */
    public EventClient getEventClient() {
        return this;
    }

    /**
     * @param event the event to write to the log
     */
    public void publishEventEnforced(SystemEvent event) {
        logger.log(Level.SEVERE, event.toString());
    }
}
