package emds.epi.decl.server.event;

/**
 * The part of the server that raised a SystemEvent.
 */
public enum EventSource {
    /** The adapters that send and receive messages */
    COMMUNICATION_ENGINE
}
