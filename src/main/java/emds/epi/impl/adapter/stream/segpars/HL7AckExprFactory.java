package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.Message;
import emds.util.AbbreviatedLocationPath;
import emds.util.DynamicExpression;
import emds.util.DynamicExpressionFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A dynamic expression factory that provides special expressions supporting dynamic HL7 ACK responses.
 * This supports the following usages:
 * <ul>
 * <li> ctrl:counter - a locally incrementing serial number value
 * <li> dt:(...) - the current date time, using the format string (...)
 * <li> msg: - a message property
 * <li> a path into the MSH field or header structure
 * </ul>
 */
public class HL7AckExprFactory implements DynamicExpressionFactory {

    /** Tests if the expression can be handled.
     * The HL7 Acknowledgments factory can handle everthing except
     * ACK.CODE, ACK.TEXT, ACK.DETAIL
     * 
     * @param expression the expression to test
     * @return true if the expression can be handled
     */
    public boolean canHandle(String expression) {
        // Only these three exact names are refused. Every other string is accepted and ends up as
        // a location path if no prefix matches. A null expression throws NullPointerException.
        if (expression.equals(HL7Util.HL7_ACK_CODE) ||
            expression.equals(HL7Util.HL7_ACK_TEXT) ||
            expression.equals(HL7Util.HL7_DETAIL)) return false;
        else return true;
    }

    /** Create a specific expression instance.
     * 
     * @param parameter the parameter to the expression factory
     * @param context the runtime context to be used.
     * @return a dynamic expression instance
     */
    public DynamicExpression createExpression(final String parameter, Object context) {
        // This is a prefix test, so anything beginning with "ctrl:counter" takes this branch.
        if (parameter.startsWith("ctrl:counter")) {
            return new DynamicExpression() {
                public String evaluate(Object baseContext) throws EpiBaseException {
                    // The service is looked up on every evaluation, not when the expression is
                    // created.
                    IdentityService sequenceService = (IdentityService) ServiceRegistry.
                            getServiceInstance(IdentityService.class.getSimpleName(), IdentityService.class);
                    
                    return sequenceService.getStrategy("LOCALIDENT").getStringIdentifier("hl7", null);
                }
                
                public boolean requiresMessage() {
                    return false;
                }
            };
        } // if ctrl:counter
        else if (parameter.startsWith("dt:")) {
            return new DynamicExpression() {
                // The pattern is everything after "dt:". It is parsed once here, so a bad pattern
                // fails at creation, not at evaluation.
                private SimpleDateFormat format = new SimpleDateFormat(parameter.substring(3));
                
                public String evaluate(Object baseContext) throws EpiBaseException {
                    // Uses the current time in the default time zone at each evaluation.
                    return format.format(new Date());
                }
                
                public boolean requiresMessage() {
                    return false;
                }
            };
        } // if dt:
        else if (parameter.startsWith("msg:")) {
            // Everything after "msg:" is the property name; "ID" in any case returns the message
            // ID instead.
            final String property = parameter.substring(4);
            return new DynamicExpression() {
                public String evaluate(Object baseContext) throws EpiBaseException {
                    // requiresMessage() returns true so that a Message is passed here; any other
                    // object fails the cast.
                    Message message = (Message) baseContext;
                    if (property.equalsIgnoreCase("ID")) {
                        return message.getMessageID();
                    } else {
                        return message.getProperties().get(property);
                    }
                }
                
                public boolean requiresMessage() {
                    return true;
                }
            };
        } // if msg:
        else {
            // This is the fallback for plain paths such as "MSH/MSH.9/MSH.9.2" in the default
            // template.
            return new AbbreviatedLocationPath(parameter);
        }
    }
}
