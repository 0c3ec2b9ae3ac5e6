package emds.epi.decl.server.event;

/**
 * An event of the server, published through the EventClient of the event engine.
 */
public class SystemEvent {
    private EventType type;
    private EventSource source;
    private EventAction action;
    private String text;
    private ScenarioContext scenarioContext;
    private String detail;

    /**
     * @param type the kind of event
     * @param source the part of the server that raised it
     * @param action the action named for it
     * @param text the short description
     * @param scenarioContext the scenario it happened in, or null
     * @param detail the detail, such as one made by EventHelper.createFromThrowable
     */
    public SystemEvent(EventType type, EventSource source, EventAction action, String text, ScenarioContext scenarioContext, String detail) {
        this.type = type;
        this.source = source;
        this.action = action;
        this.text = text;
        this.scenarioContext = scenarioContext;
        this.detail = detail;
    }

    /**
     * @return the event with its type, source, action, text, scenario description and detail
     */
    @Override
    public String toString() {
        return type + " " + source + " " + action + ": " + text
                + (scenarioContext == null ? "" : "\n" + scenarioContext.getFullDescription()) + "\n" + detail;
    }
}
