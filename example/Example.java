/*
 * Runs each helper of the library once, in the order the server itself would use them. First it
 * registers the event engine and the identity service by name, as the server's start does. It then
 * escapes text with the encoding characters taken from a header. Next it fills the default
 * acknowledgement template from a small parsed message. Last, it serves one line over loopback TCP
 * through the worker pool and shuts the pool down.
 */
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.segpars.Escape;
import emds.epi.impl.adapter.stream.segpars.HL7AckExprFactory;
import emds.epi.impl.adapter.stream.segpars.HL7Util;
import emds.epi.impl.adapter.tcp.CommunicationLayer;
import emds.epi.impl.adapter.tcp.TCPServerWorkerPool;
import emds.epi.impl.adapter.tcp.TCPWorker;
import emds.epi.impl.event.EventEngine;
import emds.epi.impl.identityservice.LocalIdentityService;
import emds.util.DynamicExpression;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The library's example: does what the server's start does for these helpers, then uses each
 * part once. Run against the built classes, see README.md.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // the server's start registers its services
        ServiceRegistry.registerService("EventEngine", new EventEngine());
        ServiceRegistry.registerService("IdentityService", new LocalIdentityService());

        // escaping with the encoding characters of a message header
        Escape escape = HL7Util.inferEscape("MSH|^~\\&|LAB|HOSPITAL");
        String escaped = escape.escape("Smith|John^Q&Sons");
        System.out.println("escaped:   " + escaped);
        System.out.println("unescaped: " + escape.unescape(escaped));

        // the default acknowledgement, filled from a small message
        String xml = "<generic xmlns='" + HL7Util.DEFAULT_NAMESPACE + "'><MSH><MSH.3>LAB</MSH.3><MSH.5>HIS</MSH.5>"
                + "<MSH.9><MSH.9.1>ADT</MSH.9.1><MSH.9.2>A01</MSH.9.2></MSH.9><MSH.10>MSG00001</MSH.10><MSH.12>2.5</MSH.12></MSH></generic>";
        DocumentBuilderFactory documents = DocumentBuilderFactory.newInstance();
        // AbbreviatedLocationPath matches elements by getLocalName, which gives null in a DOM that
        // is not namespace aware, so without this no path would find its element.
        documents.setNamespaceAware(true);
        Message message = new Message("MSG00001", HL7Util.DEFAULT_MESSAGE,
                documents.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
        Map<String, String> ackValues = new HashMap<String, String>();
        ackValues.put(HL7Util.HL7_ACK_CODE, "AA");
        ackValues.put(HL7Util.HL7_ACK_TEXT, "Message accepted");
        ackValues.put(HL7Util.HL7_DETAIL, "");
        HL7AckExprFactory factory = new HL7AckExprFactory();
        // Each match captures the text between "$(" and the first ")", so "$(dt:yyyyMMdd)" yields
        // the name "dt:yyyyMMdd".
        Matcher expressions = Pattern.compile("\\$\\(([^)]*)\\)").matcher(HL7Util.HL7_DEFAULT_ACK);
        StringBuffer ack = new StringBuffer();
        while (expressions.find()) {
            String name = expressions.group(1);
            // The fixed map supplies the value by default. A name the factory handles is replaced
            // by its evaluated expression instead.
            String value = ackValues.get(name);
            if (factory.canHandle(name)) {
                DynamicExpression expression = factory.createExpression(name, null);
                // The message is handed in only to expressions that read it. Others get a null
                // context.
                value = expression.evaluate(expression.requiresMessage() ? message : null);
            }
            // quoteReplacement keeps any '$' or '\' in a value literal rather than reading it as a
            // group reference.
            expressions.appendReplacement(ack, Matcher.quoteReplacement(value));
        }
        expressions.appendTail(ack);
        // The template separates segments with '\r', which is turned into '\n' so each segment
        // prints on its own line.
        System.out.println("ACK:\n" + ack.toString().replace('\r', '\n'));

        // the TCP worker pool on a free loopback port, with a layer that answers one line
        TCPEndpointData endpoint = new TCPEndpointData();
        // Port 0 lets the system choose a free port. The probe is closed so the pool can bind that
        // port itself.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        endpoint.setPort(probe.getLocalPort());
        probe.close();
        // Two workers serve clients at once, and the pool waits one second for a free worker.
        endpoint.setConnection(2);
        endpoint.setConnectionTimeout(1);
        TCPServerWorkerPool pool = new TCPServerWorkerPool(new CommunicationLayer() {
            public void handleInboundConnection(TCPWorker tcpWorker, InputStream readFrom, OutputStream writeTo) throws IOException {
                // Reads a single line and answers it, so one round trip shows the worker passing
                // the socket streams to the layer.
                String line = new BufferedReader(new InputStreamReader(readFrom, "UTF-8")).readLine();
                writeTo.write(("received: " + line + "\n").getBytes("UTF-8"));
                writeTo.flush();
            }
        }, null);
        pool.init(endpoint);
        pool.startup();
        Socket client = null;
        // The listener may not be bound yet when startup returns. The client therefore tries 251
        // times, 20 ms apart, and rethrows the last failure.
        for (int tries = 0; client == null; tries++) {
            try {
                client = new Socket(InetAddress.getLoopbackAddress(), endpoint.getPort());
            }
            catch (ConnectException e) {
                if (tries == 250) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
        // Waits up to 250 × 20 ms = 5 s for the accepted connection to show as an active session.
        for (int tries = 0; pool.getActiveSessions() == 0 && tries < 250; tries++) {
            Thread.sleep(20);
        }
        System.out.println("sessions: active " + pool.getActiveSessions() + ", passive " + pool.getPassiveSessions()
                + ", connected " + pool.getConnectedEndpoints());
        client.getOutputStream().write("hello\n".getBytes("UTF-8"));
        // Expected reply: "received: hello", written by the layer above.
        System.out.println("came back: " + new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine());
        client.close();
        pool.shutdown();
        System.out.println("pool shut down");
    }
}
