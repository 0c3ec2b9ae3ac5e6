package emds.epi.decl.server.message;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * A message as the server processes it: its ID, its type, the root element of its XML
 * structure and its properties.
 */
public class Message {
    private String messageID;
    private QName messageType;
    private Element messageRoot;
    private Map<String, String> properties = new HashMap<String, String>();

    /**
     * @param messageID the unique ID of the message
     * @param messageType the type, such as HL7Util.DEFAULT_MESSAGE
     * @param messageRoot the root element of the message structure
     */
    public Message(String messageID, QName messageType, Element messageRoot) {
        this.messageID = messageID;
        this.messageType = messageType;
        this.messageRoot = messageRoot;
    }

    /**
     * @return the unique ID of the message
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * @return the type of the message
     */
    public QName getMessageType() {
        return messageType;
    }

    /**
     * @return the root element of the message structure
     */
    public Element getMessageRoot() {
        return messageRoot;
    }

    /**
     * @return the properties of the message, to read and to fill
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
