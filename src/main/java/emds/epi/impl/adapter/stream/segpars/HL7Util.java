package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.context.RuntimeContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** A set of utility classes and constants used within the HL7 segment parser handlers.
 */
public class HL7Util {
    /** The standard default encoding characters */
    public static final EncodingCharacters DEFAULT_ENCODING = new EncodingCharacters((char)0x0D,"|^&",'\\','~',' ');

    /** The namespace used for defined HL7 segments and messages XML */
    public static final String DEFAULT_NAMESPACE = "urn:emds:hl7";
    
    /** The namespace used for HL7.org v2 XML */
    public static final String HL7ORG_NAMESPACE = "urn:hl7-org:v2xml";

    /** The QName used for the HL7 generic message type */
    public static final QName DEFAULT_MESSAGE = new QName(DEFAULT_NAMESPACE,"generic");

    /** The fixed name of the message header segment */
    public static final String MESSAGE_HEADER = "MSH";

    /** The property name used in the runtime context (and a property list)
     * to indicate that the message header needs to be processed.
     * @see #aquireGenericMessageHeader(Map)
     * @see #getGenericMessageHeader()
     */
    public static final String HL7_ADD_MSH_TO_RUNTIMECONTEXT = "HL7.NEED.MSH";
    /** The key name used to store a generic message header into the runtime
     * context.
     * @see #attachGenericMessageHeader(emds.epi.decl.server.message.Message)
     */
    public static final String HL7_GENERIC_MSH = "HL7.GENERIC.MSH";

    /** HL7 ACK.CODE Property attr (var name in template eval) */
    public static final String HL7_ACK_CODE = "ACK.CODE";
    /** HL7 ACK.TEXT Property attr */
    public static final String HL7_ACK_TEXT = "ACK.TEXT";
    /** HL7 ACK DETAIL exceptions message */
    public static final String HL7_DETAIL = "ACK.DETAIL";

    /** A default acknowledgement template
     */
    public static final String HL7_DEFAULT_ACK = "MSH|^~\\&|$(MSH/MSH.5)||$(MSH/MSH.3)||$(dt:yyyyMMddHHmmss)||ACK^$(MSH/MSH.9/MSH.9.2)|$(ctrl:counter)|P|$(MSH/MSH.12)\rMSA|$(ACK.CODE)|$(MSH/MSH.10)|$(ACK.TEXT) $(ACK.DETAIL)";

    /** Add attribute changes to the properties to indicate that a generic MSH is to be loaded. 
     * @param properties the Map to be updated.
     * @see #getGenericMessageHeader()
     */
    public static void aquireGenericMessageHeader(Map<String,String> properties) {
        // The flag is the string "true", not a boolean.
        properties.put(HL7_ADD_MSH_TO_RUNTIMECONTEXT,"true");
    }

    /** Obtain the currently bound generic message header. 
     * @return The expected Message instance, or null if none is bound.
     * @throws EpiBaseException on error.
     * @throws RuntimeException on error.
     * 
     * @see #attachGenericMessageHeader(emds.epi.decl.server.message.Message)
     */
    public static Message getGenericMessageHeader() throws EpiBaseException, RuntimeException {
        if (RuntimeContext.obtainContext().containsContextObject(HL7_GENERIC_MSH)) {
            return (Message) RuntimeContext.obtainContext().getContextObject(HL7_GENERIC_MSH,Message.class);
        } else return null;
    }

    /** Stores a generic message that represents generic header parameters,
     * typically derived from an earlier message in a stream, such as the MSH
     * segment in the first message of a file. This should fill out the
     * messageType, messageRoot, and properties fields of the message.
     * @param message the fully built Message object to bind.
     * @see #getGenericMessageHeader()
     */
    public static void attachGenericMessageHeader(Message message) {
        RuntimeContext.obtainContext().addContextObject(HL7_GENERIC_MSH,message);
    }

    /** Infer an Escape instance to perform escape and unescape on values.
     * including changing back data values (e.g. break characters (\r\n).
     * @param escape the instance to configure and reset. NOTE: this instance
     *               is reset upon a complete reconfiguration.
     * @param encChar the encoding characters.
     */
    public static void inferEscape(Escape escape, EncodingCharacters encChar) {
        char escChar = encChar.getEscapeCharacter();
        // Codes pair with values by position. With the default characters: "\F\" maps to '|',
        // "\S\" to '^', "\T\" to '&', "\R\" to '~' and "\E\" to '\'. An encChar with fewer than
        // three levels throws ArrayIndexOutOfBoundsException.
        char codes[] = { 'F', 'S', 'T', 'R', 'E' };
        char values[] = { encChar.getLevelSeparator(0), encChar.getLevelSeparator(1),
            encChar.getLevelSeparator(2), encChar.getRepetitionSeparator(), escChar };

        // Reset also clears ignorables and patterns, so setPatternsToIgnore must run after this,
        // not before.
        escape.reset();
        for (int i = 0; i < codes.length; i++) {
            StringBuffer seq = new StringBuffer();
            seq.append(escChar);
            seq.append(codes[i]);
            seq.append(escChar);
            escape.addSequence(seq.toString(),values[i]);
        }
        // table with cr characters translations
        escape.addSequence("X0D",(char)0x0D,escChar);
        escape.addSequence("X0d",(char)0x0D,escChar);
        escape.addSequence(".br",(char)0x0A,escChar);
        escape.addSequence("X0A",(char)0x0A,escChar);
        escape.addSequence("X0a",(char)0x0A,escChar);
    }

    /** Get the set of patterns that should not be escaped.
     * @return the set of patterns
     */
    public static List<String> getDefaultPatternsToIgnore() {
        // Arrays.asList is fixed-size, so add or remove on the result throws. Entries with '*'
        // become prefix patterns in setPatternsToIgnore.
        return Arrays.asList(new String[] {
                "H",
                "N",
                ".ce",
                ".fi",
                ".nf",
                ".sp*",
                ".in*",
                ".ti*",
                ".sk*",
                "Z*" });
    }

    /** Find if segment is MSH or other Flat File Header Segment
     * @param message Message or Segment's character data
     * @return True if header segment boolean False if other
     */
    static boolean isHeaderSegment(String message) {
        boolean is = false; 
        // Only the first three characters are tested, so any text starting with "MSH", "FHS" or
        // "BHS" counts.
        if(message.startsWith(HL7Util.MESSAGE_HEADER) || message.startsWith("FHS") || message.startsWith("BHS")) {
           is = true;
        }     
        return is;
    }
    
    /** Generate an escape handler instance for a particular message header or encoding sample
     * @param messageHeader the message or segment containing the MSH-2 field.
     * @return an escape instance for this data.
     */
    public static Escape inferEscape(String messageHeader) {
        Escape escape = new Escape();
        EncodingCharacters encChar;

        if (isHeaderSegment(messageHeader)) {
            // Header layout "MSH|^~\&": index 3 is the field separator, 4 component, 5 repetition,
            // 6 escape, 7 subcomponent. Text shorter than 8 characters throws
            // StringIndexOutOfBoundsException.
            encChar = new EncodingCharacters(
                               (char)0x0d,
                               "" + messageHeader.charAt(3) + messageHeader.charAt(4) + messageHeader.charAt(7),
                               messageHeader.charAt(6),
                               messageHeader.charAt(5),
                               ' ');
        } else {
            // Data without a header segment falls back to the shared standard characters.
            encChar = HL7Util.DEFAULT_ENCODING;
        }
        inferEscape(escape,encChar);
        return escape;
    }

}
