/*
 * Tests the HL7 segment-parser helpers: escaping inferred from a segment's encoding characters,
 * reading encoding definitions, the generic message header bound to the thread, and the
 * acknowledgement expression factory. The shared message helper parses a small namespaced XML
 * document into a Message that carries the MSH fields the default ACK template reads, plus one
 * property. The ACK test registers an identity service before it builds the factory. It evaluates
 * the counter expression twice before filling the template, so the filled ACK must carry the third
 * counter value. The header test expects that no header is attached when it starts.
 */
package emds.epi.impl.adapter.stream.segpars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.identityservice.LocalIdentityService;
import emds.util.DynamicExpression;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * The jobs of the HL7 segment parser helpers.
 */
public class HL7HelpersTest {

	/** A small ADT message with the MSH fields the default ACK reads, in the given namespace */
	static Message message(String namespace) throws Exception {
		// The fields are MSH.3 and MSH.5 (the two application names), MSH.9 with message type and
		// event, MSH.10 (the control id) and MSH.12 (the version). The ACK check at the end finds
		// each of them again in the reply.
		String xml = "<generic xmlns='" + namespace + "'><MSH><MSH.3>SENDER</MSH.3><MSH.5>RECEIVER</MSH.5>"
				+ "<MSH.9><MSH.9.1>ADT</MSH.9.1><MSH.9.2>A01</MSH.9.2></MSH.9><MSH.10>CTRL1</MSH.10><MSH.12>2.5</MSH.12></MSH></generic>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespace awareness the root's xmlns becomes the namespace of every element, not a
		// plain attribute, so the same paths can be tried under two namespaces.
		factory.setNamespaceAware(true);
		Message message = new Message("ID-1", HL7Util.DEFAULT_MESSAGE,
				factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
		// The msg:NAME expression in the ACK test reads this property back.
		message.getProperties().put("NAME", "value");
		return message;
	}

	@Test
	public void escapesWithTheEncodingCharactersOfTheHeader() {
		// After "MSH", the characters are read in order as field |, component ^, repetition ~,
		// escape \ and subcomponent &. Each one found in the text is written as the escape
		// character, a letter and the escape character again: | gives \F\, ^ gives \S\, & gives
		// \T\, ~ gives \R\ and \ gives \E\.
		Escape escape = HL7Util.inferEscape("MSH|^~\\&|SENDER");
		assertEquals("a\\F\\b\\S\\c\\T\\d\\R\\e\\E\\f", escape.escape("a|b^c&d~e\\f"));
		assertEquals("a|b^c&d~e\\f", escape.unescape("a\\F\\b\\S\\c\\T\\d\\R\\e\\E\\f"));
		// Hex sequences decode to their character: \X0D\ gives CR and \X0A\ gives LF. The sequence
		// \.br\ also gives LF.
		assertEquals("a\rb\nc\n", escape.unescape("a\\X0D\\b\\X0A\\c\\.br\\"));
		// a CR or LF is written with the first sequence added for it
		assertEquals("\\X0D\\\\.br\\", escape.escape("\r\n"));
		// Here # is the field separator, * the component, + the repetition, ! the escape and @ the
		// subcomponent. So # becomes !F!, + becomes !R! and ! becomes !E!.
		assertEquals("a!F!b!S!c!T!d!R!e!E!f", HL7Util.inferEscape("MSH#*+!@").escape("a#b*c@d+e!f"));
		// A line that does not start with MSH still yields an escape in which | becomes \F\ and &
		// becomes \T\, with \ as the escape character.
		assertEquals("\\F\\\\T\\", HL7Util.inferEscape("PID|1|&").escape("|&"));
	}

	@Test
	public void leavesFormattingSequencesAndDisabledCharactersAlone() {
		Escape escape = HL7Util.inferEscape("MSH|^~\\&");
		// With the default ignore patterns, existing sequences such as \H\ and \.sp2\ are copied
		// as they are. A \ that starts no such sequence, as in \c, still becomes \E\.
		escape.setPatternsToIgnore('\\', HL7Util.getDefaultPatternsToIgnore());
		assertEquals("\\H\\a\\F\\\\.sp2\\b\\E\\c", escape.escape("\\H\\a|\\.sp2\\b\\c"));
		// With this bitmap, | passes unchanged, while ^ is still written as \S\.
		assertEquals("a|b\\S\\c", escape.escape("a|b^c", escape.prepareBitMapOfDisabledChars(1, new char[] { '^', '|' })));
		escape.enableEscaping(false);
		assertEquals("a|b", escape.escape("a|b"));
		// a copy takes the tables, not the switch
		assertEquals("\\H\\a\\F\\", new Escape(escape).escape("\\H\\a|"));
	}

	@Test
	public void readsEncodingDefinitions() {
		// A definition of backslash-t is read as a tab. A single character stands for itself.
		assertEquals('\t', EncodingCharacters.prepareEncodingDefinition("\\t", 'x'));
		assertEquals('#', EncodingCharacters.prepareEncodingDefinition("#", 'x'));
		EncodingCharacters encoding = new EncodingCharacters(HL7Util.DEFAULT_ENCODING);
		// The empty string set next leaves the LF from this call in place.
		encoding.setSegmentSeparator("\\n");
		encoding.setSegmentSeparator("");
		assertEquals('\n', encoding.getSegmentSeparator());
		encoding.setEscapeCharacter("\\r");
		// A null definition also keeps the CR that was set before it.
		encoding.setEscapeCharacter((String) null);
		assertEquals('\r', encoding.getEscapeCharacter());
		// Each character is one level: two characters give a maximum level of 2, and level 1 is
		// the second character.
		encoding.setComponentSeperators("#*");
		assertEquals(2, encoding.getMaxLevel());
		assertEquals('*', encoding.getLevelSeparator(1));
		// The encoding at 97 was built from DEFAULT_ENCODING and then changed, so this shows that
		// the copy does not share separators with the default.
		assertEquals('^', HL7Util.DEFAULT_ENCODING.getLevelSeparator(1));
		encoding.setAdditionalSegmentSeparator('\n');
		assertEquals('\n', new EncodingCharacters(encoding).getAdditionalSegmentSeparator());
	}

	@Test
	public void bindsTheGenericMessageHeaderToTheThread() throws Exception {
		assertNull(HL7Util.getGenericMessageHeader());
		Message header = message(HL7Util.DEFAULT_NAMESPACE);
		// The header is bound to the current thread. The get below returns the same instance.
		HL7Util.attachGenericMessageHeader(header);
		assertSame(header, HL7Util.getGenericMessageHeader());
		Map<String, String> properties = new HashMap<String, String>();
		// With a header attached, the map gets HL7_ADD_MSH_TO_RUNTIMECONTEXT set to "true".
		HL7Util.aquireGenericMessageHeader(properties);
		assertEquals("true", properties.get(HL7Util.HL7_ADD_MSH_TO_RUNTIMECONTEXT));
	}

	@Test
	public void fillsTheDefaultAcknowledgement() throws Exception {
		ServiceRegistry.registerService("IdentityService", new LocalIdentityService());
		HL7AckExprFactory factory = new HL7AckExprFactory();
		Message message = message(HL7Util.DEFAULT_NAMESPACE);
		// These three names are not handled, so they stay as <name> placeholders in the filled
		// template checked at the end. Other ACK. names are handled.
		assertFalse(factory.canHandle(HL7Util.HL7_ACK_CODE) || factory.canHandle(HL7Util.HL7_ACK_TEXT) || factory.canHandle(HL7Util.HL7_DETAIL));
		assertTrue(factory.canHandle("ACK.OTHER"));

		// The counter and date expressions need no message, so null is passed. Each evaluation of
		// the counter raises it by one.
		DynamicExpression counter = factory.createExpression("ctrl:counter", null);
		long first = Long.parseLong(counter.evaluate(null));
		assertEquals(first + 1, Long.parseLong(counter.evaluate(null)));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), factory.createExpression("dt:yyyyMMdd", null).evaluate(null));
		assertEquals("ID-1", factory.createExpression("msg:ID", null).evaluate(message));
		assertEquals("value", factory.createExpression("msg:NAME", null).evaluate(message));
		// The path resolves under HL7ORG_NAMESPACE as well as under the default namespace.
		assertEquals("A01", factory.createExpression("MSH/MSH.9/MSH.9.2", null).evaluate(message(HL7Util.HL7ORG_NAMESPACE)));

		// Finds each $(name) placeholder of the default ACK; group 1 is the name.
		Matcher expression = Pattern.compile("\\$\\(([^)]*)\\)").matcher(HL7Util.HL7_DEFAULT_ACK);
		StringBuffer ack = new StringBuffer();
		while (expression.find()) {
			String name = expression.group(1);
			String value = factory.canHandle(name) ? factory.createExpression(name, null).evaluate(message) : "<" + name + ">";
			// quoteReplacement makes a \ or $ in a value be copied literally, instead of being
			// read as a group reference by appendReplacement.
			expression.appendReplacement(ack, Matcher.quoteReplacement(value));
		}
		expression.appendTail(ack);
		// Sender and receiver change places, the time is 14 digits, and the type is ACK with the
		// event A01. The control id is the counter's third value: if first is 7, the calls above
		// gave 7 and 8 and the template gets 9. MSA echoes CTRL1.
		assertTrue(ack.toString(), ack.toString().matches("MSH\\|\\^~\\\\&\\|RECEIVER\\|\\|SENDER\\|\\|\\d{14}\\|\\|ACK\\^A01\\|"
				+ (first + 2) + "\\|P\\|2\\.5\rMSA\\|<ACK.CODE>\\|CTRL1\\|<ACK.TEXT> <ACK.DETAIL>"));
	}
}
