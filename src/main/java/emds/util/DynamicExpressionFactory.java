package emds.util;

/**
 * Creates the DynamicExpression for the expressions of a template that it can handle.
 */
public interface DynamicExpressionFactory {

    /**
     * @param expression the expression to test
     * @return true if this factory creates expressions for it
     */
    boolean canHandle(String expression);

    /**
     * @param parameter the expression, as written in the template
     * @param context the runtime context to be used.
     * @return the expression instance
     */
    DynamicExpression createExpression(String parameter, Object context);
}
