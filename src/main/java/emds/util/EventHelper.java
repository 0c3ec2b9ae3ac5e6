package emds.util;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Builds event details and publishes events through the "EventEngine" service.
 */
public class EventHelper {

    /**
     * @param context what was being done when the failure happened
     * @param throwable the failure
     * @return the detail: the context and the failure's stack trace
     */
    public static String createFromThrowable(String context, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        return context + ": " + trace;
    }

    /**
     * Builds a SystemEvent and publishes it at once through the client of the "EventEngine".
     * @param type the kind of event
     * @param source the part of the server that raised it
     * @param action the action named for it
     * @param text the short description
     * @param scenarioContext the scenario it happened in, or null
     * @param detail the detail
     */
    public static void notifyEvent(EventType type, EventSource source, EventAction action, String text, ScenarioContext scenarioContext, String detail) {
        EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        eventService.getEventClient().publishEventEnforced(new SystemEvent(type, source, action, text, scenarioContext, detail));
    }
}
