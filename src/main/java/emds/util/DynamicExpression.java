package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * An expression of a template, such as $(dt:yyyyMMdd), that gives its value when evaluated.
 */
public interface DynamicExpression {

    /**
     * Gives the current value of the expression.
     * @param baseContext the Message being processed when requiresMessage() is true, else any
     *                    context of the caller.
     * @return the value
     * @throws EpiBaseException on error.
     */
    String evaluate(Object baseContext) throws EpiBaseException;

    /**
     * @return true if evaluate needs the Message being processed as its base context.
     */
    boolean requiresMessage();
}
