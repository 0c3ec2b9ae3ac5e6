/*
 * Tests TCPServerWorkerPool over the loopback interface. Each test builds an endpoint on a free
 * port and starts a pool with a CommunicationLayer. It then connects, retrying until the pool
 * listens, and checks the answers, the session counts, and the ERROR events logged under
 * "emds.runtime.event". Once per class, an EventEngine subclass that counts getEventClient calls
 * is registered, and a log handler copies every record's message into a synchronized list that is
 * cleared before each test. One static field holds the running pool, and stop shuts it down and
 * clears the field. All waits poll every 20 ms, up to 250 times, which is about 5 s.
 * TLSEndpointTest reuses these static helpers.
 */
package emds.epi.impl.adapter.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.impl.event.EventEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP inbound worker pool over loopback, with the server's event engine registered.
 */
public class TCPServerWorkerPoolTest {
    /** What the event engine logged */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** How often the event engine was asked for its client: once by each worker that starts, once for each pool event */
    static final AtomicInteger eventClientRequests = new AtomicInteger();

    /** Answers one line with "echo:" and the line */
    static final CommunicationLayer ECHO = new CommunicationLayer() {
        // Reads exactly one line, so the client must end its text with a newline; exchange adds
        // it.
        public void handleInboundConnection(TCPWorker tcpWorker, InputStream readFrom, OutputStream writeTo) throws IOException {
            String line = new BufferedReader(new InputStreamReader(readFrom, "UTF-8")).readLine();
            writeTo.write(("echo:" + line + "\n").getBytes("UTF-8"));
            writeTo.flush();
        }
    };

    /**
     * Holds at most one pool at a time. A test that starts a second pool first calls stop.
     */
    static TCPServerWorkerPool pool;

    @BeforeClass
    public static void registerEventEngine() {
        // The override only counts the calls and then hands back the engine's own client.
        ServiceRegistry.registerService("EventEngine", new EventEngine() {
            public EventClient getEventClient() {
                eventClientRequests.incrementAndGet();
                return super.getEventClient();
            }
        });
        // Every record's message is kept. awaitEvent later looks only at those that start with
        // "ERROR".
        Logger.getLogger("emds.runtime.event").addHandler(new Handler() {
            public void publish(LogRecord record) {
                events.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @Before
    public void clearEvents() {
        events.clear();
    }

    @After
    public void shutdownPool() {
        stop();
    }

    static void stop() {
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
    }

    /** An endpoint on a free port, with the given worker count and a connection timeout of 1 s */
    static TCPEndpointData endpoint(int connections) throws IOException {
        TCPEndpointData endpoint = new TCPEndpointData();
        // Binding port 0 lets the system pick a free port. The probe is closed at once so the pool
        // can bind that port.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        endpoint.setPort(probe.getLocalPort());
        probe.close();
        endpoint.setConnection(connections);
        endpoint.setConnectionTimeout(1);
        return endpoint;
    }

    static void start(CommunicationLayer layer, TCPEndpointData endpoint, ScenarioContext scenario) {
        pool = new TCPServerWorkerPool(layer, scenario);
        pool.init(endpoint);
        pool.startup();
    }

    /** Connects to the port, waiting up to 5 s for the pool to listen */
    static Socket connect(SocketFactory factory, int port) throws Exception {
        // Each ConnectException is retried after 20 ms. The 251st failure (tries 0 to 250) is
        // thrown, about 5 s after the first try.
        for (int tries = 0; ; tries++) {
            try {
                Socket socket = factory.createSocket(InetAddress.getLoopbackAddress(), port);
                // A 15 s read timeout makes a server that never answers end the read with an
                // IOException, which exchange turns into null, rather than blocking forever.
                socket.setSoTimeout(15000);
                return socket;
            }
            catch (ConnectException e) {
                if (tries == 250) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** Sends a line and gives the answer, or null when the connection fails */
    static String exchange(Socket socket, String line) {
        // The socket is closed in finally, so each socket carries one line only. readLine also
        // returns null when the server closes without answering, so a dropped or refused
        // connection gives null either way.
        try {
            socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException e) {
            }
        }
    }

    static void awaitEvent(String text) throws InterruptedException {
        for (int tries = 0; tries < 250; tries++) {
            // Iterating a synchronizedList needs its lock, because the pool's threads may add
            // events during the loop.
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith("ERROR") && event.contains(text)) {
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        // Fails after about 5 s and lists every event seen, to help diagnose the failure.
        throw new AssertionError("no ERROR event with " + text + " in " + events);
    }

    static void awaitActiveSessions(int count) throws InterruptedException {
        // Polls until the count matches. The assert then reports the last value if it never did.
        for (int tries = 0; pool.getActiveSessions() != count && tries < 250; tries++) {
            Thread.sleep(20);
        }
        assertEquals(count, pool.getActiveSessions());
    }

    @Test
    public void servesClientsThroughTheLayer() throws Exception {
        // Two workers: while one serves the client, the other stays passive, which gives the
        // passive count of 1 below.
        TCPEndpointData endpoint = endpoint(2);
        start(ECHO, endpoint, null);
        Socket client = connect(SocketFactory.getDefault(), endpoint.getPort());
        awaitActiveSessions(1);
        assertEquals(1, pool.getPassiveSessions());
        assertTrue(pool.getConnectedEndpoints(), pool.getConnectedEndpoints().startsWith("127.0.0.1:" + client.getLocalPort()));
        assertEquals("echo:hello", exchange(client, "hello"));
        awaitActiveSessions(0);
        // After exchange closes the client, no session is left, and the pool reports this text.
        assertEquals("currently not connected", pool.getConnectedEndpoints());
    }

    @Test
    public void refusesClientsWhileEveryWorkerIsBusy() throws Exception {
        TCPEndpointData endpoint = endpoint(1);
        start(ECHO, endpoint, null);
        Socket first = connect(SocketFactory.getDefault(), endpoint.getPort());
        awaitActiveSessions(1);
        Thread.sleep(200);
        String refused;
        try {
            // With the only worker busy, the second client either cannot connect or gets no
            // answer. Both count as refused, through the catch or through exchange returning null.
            Socket second = new Socket(InetAddress.getLoopbackAddress(), endpoint.getPort());
            second.setSoTimeout(2000);
            refused = exchange(second, "second");
        }
        catch (ConnectException e) {
            refused = null;
        }
        assertNull(refused);
        assertEquals("echo:first", exchange(first, "first"));
        // Once the first client is done, the single worker takes new clients again.
        assertEquals("echo:third", exchange(connect(SocketFactory.getDefault(), endpoint.getPort()), "third"));
    }

    @Test
    public void retiresAWorkerWhoseClientStaysIdle() throws Exception {
        final AtomicInteger readTimeouts = new AtomicInteger();
        TCPEndpointData endpoint = endpoint(1);
        // Idle timeout of 1.
        endpoint.setIdleTimeout(1);
        start(new CommunicationLayer() {
            // Each SocketTimeoutException is counted and the read is tried again, so read timeouts
            // alone never end the session. Only the retirement does.
            public void handleInboundConnection(TCPWorker tcpWorker, InputStream readFrom, OutputStream writeTo) throws IOException {
                while (true) {
                    try {
                        ECHO.handleInboundConnection(tcpWorker, readFrom, writeTo);
                        return;
                    }
                    catch (SocketTimeoutException e) {
                        readTimeouts.incrementAndGet();
                    }
                }
            }
        }, endpoint, null);
        Socket idle = connect(SocketFactory.getDefault(), endpoint.getPort());
        long connected = System.currentTimeMillis();
        // the retirement comes 10 s after the idle timeout and closes the client's connection
        assertEquals(-1, idle.getInputStream().read());
        // 11000 ms is the 1 s idle timeout plus the 10 s described above.
        assertTrue(System.currentTimeMillis() - connected >= 11000);
        assertTrue(readTimeouts.get() >= 5);
        // The retired worker is replaced, so the port serves a new client.
        assertEquals("echo:next", exchange(connect(SocketFactory.getDefault(), endpoint.getPort()), "next"));
    }

    @Test
    public void reportsAFailingLayerAsErrorEvent() throws Exception {
        TCPEndpointData endpoint = endpoint(1);
        start(new CommunicationLayer() {
            public void handleInboundConnection(TCPWorker tcpWorker, InputStream readFrom, OutputStream writeTo) throws IOException {
                throw new IOException("layer failed");
            }
        }, endpoint, new ScenarioContext() {
            public String getFullDescription() {
                return "scenario S1";
            }
        });
        // The client closes at once; the layer throws no matter what it receives.
        connect(SocketFactory.getDefault(), endpoint.getPort()).close();
        // The event joins the listener message, the scenario description and the action with the
        // exception, one per line.
        awaitEvent("TCP/IP-Inbound listener failed\nscenario S1\naccept HL7 message: java.io.IOException: layer failed");
    }

    @Test
    public void reportsAListenFailureAsErrorEvent() throws Exception {
        TCPEndpointData endpoint = endpoint(1);
        // Holding the port on loopback first makes the pool's listen fail.
        ServerSocket taken = new ServerSocket(endpoint.getPort(), 1, InetAddress.getLoopbackAddress());
        try {
            start(ECHO, endpoint, null);
            awaitEvent("TCPServerWorkerPool: Server socked received error.");
            // the shutdown ends the pause after the failure and starts no worker
            int requests = eventClientRequests.get();
            stop();
            assertEquals(requests, eventClientRequests.get());
        }
        finally {
            // The blocking socket is closed even when an assertion fails, so the port is freed for
            // later tests.
            taken.close();
        }
    }

    @Test
    public void shutdownEndsEveryThreadAndFreesThePort() throws Exception {
        // one worker: the pool opens its listen socket again while the shutdown comes
        TCPEndpointData endpoint = endpoint(1);
        start(ECHO, endpoint, null);
        // One full exchange shows that the worker served a client before the shutdown.
        assertEquals("echo:hello", exchange(connect(SocketFactory.getDefault(), endpoint.getPort()), "hello"));
        pool.shutdown();
        // The check runs right after shutdown returns, so shutdown must already have ended every
        // pool thread whose name starts with "TCP".
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().startsWith("TCP"));
        }
        // Binding the same port again shows that the pool closed its listen socket.
        new ServerSocket(endpoint.getPort(), 1, InetAddress.getLoopbackAddress()).close();
    }
}
