package emds.epi.impl.adapter.tcp;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.impl.util.ResourceHelper;
import emds.util.EventHelper;
import emds.util.communication.SocketUtil;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

/**
 * One thread serving one client at a time: it queues itself, waits for handOverAndServe, runs the
 * protocol layer, closes the socket and repeats until running is cleared.
 */
public class Worker extends Thread implements TCPWorker {
    private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp");
    private static long DEFAULT_JOIN_TIME = 2000;

    private TCPServerWorkerPool workerPool = null; // The pool this worker belongs to
    private Socket clientSocket = null; // this is the client socket. Every time a new one is assigned by the pool using  (handOverAndServe)
    private CommunicationLayer lowerLayerProtocol; // e.g. hl7 lower layer protocol implementation
    private volatile boolean running = true;
    private Date lastTimestamp; // mark the last use time
    private long giveUpDurationMillis; // keeps the self retirement time after time out

    public Worker(CommunicationLayer lowerLayerProtocoll, TCPServerWorkerPool workerPool) {
        this.workerPool = workerPool;
        lowerLayerProtocol = lowerLayerProtocoll;
    }

    /**
     * @param newClientSocket the newly dedicated client socket.
     * @param retirementSeconds the time in seconds for retirement of the thread
     * @throws IOException
     */
    public synchronized void handOverAndServe(Socket newClientSocket, int retirementSeconds) throws IOException {

        clientSocket = newClientSocket;
        lastTimestamp = new Date();
        giveUpDurationMillis = retirementSeconds *  1000;

        // will start immediately the client request handling
        notify();
    }

    /**
     * Note the time stamp is used to identify workers that are idle (CLOSE WAIT)
     */
    @Override
    public synchronized void setTimestamp() {
        // Lets the protocol layer keep a long connection from being retired as idle.
        lastTimestamp = new Date();
    }

    /**
     * True once the time since the last handover or setTimestamp exceeds the retirement span.
     * lastTimestamp is set only by those, so call this only after a handover.
     */
    public synchronized boolean isIdle() {
        Date now = new Date();
        return (now.getTime() - lastTimestamp.getTime()) > giveUpDurationMillis;
    }

    public String getClientInfo() {
        // Empty until a first socket is handed over; afterwards the last assigned socket is
        // reported.
        if (clientSocket == null) {
            return "";
        }

        StringBuilder info = new StringBuilder();
        info.append(clientSocket.getInetAddress().getHostAddress());
        info.append(":");
        info.append(clientSocket.getPort());
        info.append(" - Local port :");
        info.append(clientSocket.getLocalPort());

        try {
            int timeout = clientSocket.getSoTimeout();
            info.append(" - Socket Timeout (ms) : ");
            info.append(timeout);
        }
        catch (SocketException e) {
        }

        return info.toString();
    }

    public boolean isRunning() {
        return running;
    }

    public void shutdown() {
        notifyWorker();
        waitForEnd();
    }

    /**
     * Clears running before notify so the woken worker exits; closing the socket breaks a read
     * blocked in the protocol layer. The lock is free only while the worker waits or runs outside
     * its synchronized block.
     */
    synchronized void notifyWorker() {
        running = false;
        notify();
        ResourceHelper.close(clientSocket);
    }

    /**
     * Waits up to 2 s, then interrupts and waits up to 2 s more, about 4 s at most.
     */
    void waitForEnd() {
        try {
            join(DEFAULT_JOIN_TIME);

            if (this.isAlive()) {
                logger.log(Level.SEVERE, "The TCP worker thread didn't react to the stop request within " + DEFAULT_JOIN_TIME + " ms. -> interrupt it.");

                // in case of an endless loop waiting e.g. in the socket call it should be interrupted.
                this.interrupt();
                this.join(DEFAULT_JOIN_TIME);
                if (this.isAlive()) {
                    logger.log(Level.SEVERE, "The TCP worker thread didn't react to the interrupt within " + DEFAULT_JOIN_TIME + " ms");
                }
            }
        }
        catch (InterruptedException e) {
            logger.log(Level.SEVERE, "interrupted TCP Worker", e);
        }
    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    public void run() {
        // Looked up once, before the worker first queues itself.
        EventService eventService = (EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        EventClient eventClient = eventService.getEventClient();

        setName("TCPWorker");
        while (running) {

            try {
                // Signal boss ready for next...
                synchronized (this) {
                    // Queuing and waiting under one lock pairs with the synchronized
                    // handOverAndServe and notifyWorker, so no wake-up is missed.
                    workerPool.switchToPaused(this); // put this worker in ready queue
                    wait(); // block wait here for the next request and eventually retirement (destruction) by pool (blocked forever if timeout = 0 seconds).
                } // end sync

                // notifyWorker clears running before notifying, so a shutdown wake-up leaves here
                // without touching the socket.
                if (!running) {
                    return; // jump out of main loop for shutdown
                }
                // ---------- Signalled for handling this one ----------
                //  A new client socket has been assigned by the boss (handOverAndServe)

                workerPool.switchToRunning(this); // just save worker in running queue

                // Preparing the scenario Context for information purpose
                ScenarioContext scenarioContext = workerPool.getScenarioContext();
                if (scenarioContext != null) {
                    if (logger.isLoggable(Level.FINE)) {
                        String logMessage = "\n" + scenarioContext.getFullDescription() + SocketUtil.getSocketInfo(clientSocket);
                        logger.fine(logMessage);
                    }
                }
                // handle the request using the lower layer protocol
                lowerLayerProtocol.handleInboundConnection(this, clientSocket.getInputStream(), clientSocket.getOutputStream());

                // finally at the end close / shutdown socket input and output stream if it isn't
                // the SSLSocket, because shutdown of one of the streams is not allowed for SSLSocket
                if (!(clientSocket instanceof SSLSocket) && !clientSocket.isClosed()) {
                    if (!clientSocket.isInputShutdown()) {
                        clientSocket.shutdownInput();
                    }
                    if (!clientSocket.isOutputShutdown()) {
                        clientSocket.shutdownOutput();
                    }
                }
            }
            catch (InterruptedException e) {
                // Worker has been interrupted e.g. in case of timeout.
                // nix to do, will destroy now
            }
            catch (Exception e) {
                // When running is false, notifyWorker has closed the socket during shutdown, so no
                // event is raised.
                if (running) { // but if this one isn't running we are in a shutdown...
                    ScenarioContext scenarioContext = workerPool.getScenarioContext();
                    if (scenarioContext == null) {
                        logger.log(Level.SEVERE, "Error in tcp worker thread", e);
                    }
                    else {
                        logger.log(Level.SEVERE, "Error in tcp worker thread: " + scenarioContext.getFullDescription(), e);
                    }

                    SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "TCP/IP-Inbound listener failed", scenarioContext,
                            EventHelper.createFromThrowable("accept HL7 message", e));

                    // notify the event system (to send a buffered event could at this point be to late so enforce this)
                    eventClient.publishEventEnforced(tokenEvent);

                    // error safe all not closed resources before runing into eof loop
                    // otherwise the last message failure from outlink engine over this connection
                    // must be resend again and again... way to go now is treating it as broken and restart this worker from scratch.
                    ResourceHelper.close(clientSocket);
                }
                else { // dont't create an event, we are in server shutdown mode.
                    logger.log(Level.WARNING, "Error in tcp worker after shutdown", e);
                }
            }
            finally {
                // Closed after every connection, success or failure; the loop then queues the
                // worker again.
                ResourceHelper.close(clientSocket); // Note: This closes also the streams...
            }
        } // END inner main loop

        // The main loop will end or break in case of shutdown mode.
    }
}
