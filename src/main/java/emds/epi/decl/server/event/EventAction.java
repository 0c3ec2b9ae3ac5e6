package emds.epi.decl.server.event;

/**
 * What the server did or should do about a SystemEvent.
 */
public enum EventAction {
    /** No action is named */
    UNDEFINED
}
