package emds.epi.decl.exceptions;

/**
 * The checked base exception of the server, thrown where processing a message or an expression
 * fails.
 */
public class EpiBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message the description of the failure
     */
    public EpiBaseException(String message) {
        super(message);
    }
}
