package emds.util;

import emds.epi.decl.server.message.Message;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DynamicExpression for a '/'-separated path of element names, such as "MSH/MSH.9/MSH.9.2",
 * read from the root element of the message. Elements are matched by their local names, so the
 * path works whatever the namespace of the message; the root element must come from a namespace
 * aware DOM.
 */
public class AbbreviatedLocationPath implements DynamicExpression {
    private String[] steps;

    /**
     * @param path the '/'-separated element names below the message root
     */
    public AbbreviatedLocationPath(String path) {
        steps = path.split("/");
    }

    /**
     * @param baseContext the Message to read
     * @return the text at the path, or null if there is no such element
     */
    public String evaluate(Object baseContext) {
        Element element = ((Message) baseContext).getMessageRoot();
        for (int i = 0; i < steps.length && element != null; i++) {
            Element found = null;
            for (Node child = element.getFirstChild(); child != null && found == null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && steps[i].equals(child.getLocalName())) {
                    found = (Element) child;
                }
            }
            element = found;
        }
        return element == null ? null : element.getTextContent();
    }

    /**
     * @return true, the path is read from the message
     */
    public boolean requiresMessage() {
        return true;
    }
}
