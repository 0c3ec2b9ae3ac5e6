package emds.epi.decl.server.event;

/**
 * The kind of a SystemEvent.
 */
public enum EventType {
    /** A failure */
    ERROR
}
