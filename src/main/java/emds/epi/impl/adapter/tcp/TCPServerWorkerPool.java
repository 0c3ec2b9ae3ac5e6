package emds.epi.impl.adapter.tcp;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.EventHelper;
import emds.util.ssl.CertificateCheck;
import emds.util.ssl.CertificateExpirationCheck;
import emds.util.ssl.CheckIssuerByTrustStore;
import emds.util.ssl.CheckTrustedSigner;
import emds.util.ssl.CheckUserIsConfiguredInScenario;
import emds.util.ssl.SSLHelper;
import emds.util.ssl.SecurityProtocol;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Thread that keeps endpoint.getConnection() Worker threads and hands each accepted socket to an
 * idle one. The listen socket exists only while some worker is free.
 */
public class TCPServerWorkerPool extends Thread {
    private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp");
    private static long DEFAULT_JOIN_TIME = 2000;

    /**
     * Idle workers blocked in wait(); one is polled per incoming connection.
     */
    private LinkedBlockingQueue<Worker> workerPool = new LinkedBlockingQueue<Worker>();
    /**
     * Replaced workers stay here, so shutdown also joins finished ones, which returns at once.
     */
    private List<Worker> allWorkers = new ArrayList<Worker>(); // Keeps all workers for shutdown
    /**
     * Workers serving a client; synchronized because workers add and remove themselves from their
     * own threads.
     */
    private List<Worker> activeWorkers = Collections.synchronizedList(new ArrayList<Worker>());
    private TCPEndpointData endpoint = null;
    private CommunicationLayer protocol = null;
    private volatile boolean running = true;
    private volatile ServerSocket listenSocket = null;
    private ScenarioContext scenarioContext = null;

    public TCPServerWorkerPool(CommunicationLayer protocol, ScenarioContext scenarioContext) {
        this.protocol = protocol;
        this.scenarioContext = scenarioContext;
    }

    public void init(TCPEndpointData endpoint) {
        this.endpoint = endpoint;
    }

    public int getActiveSessions() {
        return activeWorkers.size();
    }

    /**
     * The worker calls this under its own lock right before wait(). The pool may poll it at once,
     * but handOverAndServe needs the same lock, so its notify waits until wait() has released it.
     */
    public void switchToPaused(Worker worker) {
        activeWorkers.remove(worker);
        workerPool.add(worker);
    }

    public void switchToRunning(Worker worker) {
        activeWorkers.add(worker);
    }

    public String getConnectedEndpoints() {
        StringBuffer active = new StringBuffer();
        synchronized (activeWorkers) {
            // The whole scan holds the list lock, as iterating a synchronized list requires.
            if (activeWorkers.size() == 0) {
                return "currently not connected";
            }

            for (Worker worker : activeWorkers) {
                if (active.length() > 0) {
                    active.append(",");
                }
                active.append(worker.getClientInfo());
            }
        }

        return active.toString();
    }

    /**
     * Configured count minus serving workers, e.g. 5 configured and 2 serving gives 3.
     */
    public int getPassiveSessions() {
        return endpoint.getConnection() - activeWorkers.size();
    }

    public int getPort() {
        return endpoint.getPort();
    }

    public ScenarioContext getScenarioContext() {
        return scenarioContext;
    }

    /**
     * Order matters: clear running, interrupt a pending poll, close the listen socket to break
     * accept, and join the pool thread before signalling workers. If it ends within
     * DEFAULT_JOIN_TIME, no worker is created or handed a socket during the loops below.
     */
    public void shutdown() {
        running = false;

        // Stop the thread, if this one should wait in accept we need to unlock by interrupt !!!!
        // Note, stop is deprecated method and not allowed. An interrupt is not a really alternative
        this.interrupt();

        // Close listen socket to break any accept operation
        ResourceHelper.close(listenSocket);

        try {
            this.join(DEFAULT_JOIN_TIME);

            if (this.isAlive()) {
                logger.log(Level.SEVERE, "The TCP Worker pool thread didn't react to the stop request within " + DEFAULT_JOIN_TIME + " ms ");
            }
        }
        catch (InterruptedException e) {
            logger.log(Level.SEVERE, "interrupted TCP Worker pool thread", e);
        }

        // All workers are signalled before any is joined, so they stop in parallel.
        for (Worker worker : allWorkers) {
            worker.notifyWorker();
        }

        for (Worker worker : allWorkers) {
            worker.waitForEnd();
        }
    }

    public void startup() {
        running = true;
        this.start();
    }

    /**
     * Called from run() on the pool thread; allWorkers is a plain list.
     */
    public void createAndStartWorker() {

        Worker worker = new Worker(protocol, this);
        allWorkers.add(worker);
        worker.start();
    }

    public void run() {
        setName("TCPServerWorkerPool," + endpoint.getPort());

        int numberOfConnections = endpoint.getConnection();

        // Create the number required connection threads and add them to the worker pool
        for (int i = 0; i < numberOfConnections; i++) {
            createAndStartWorker();

        }
        // Wait until all worker are in the ready pool (yuck a busy wait)
        while (workerPool.size() != numberOfConnections) {
            // Waits until every new worker has queued itself from its own thread. Interrupts are
            // swallowed and running is not checked, so shutdown cannot end this wait.
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
            }
        }

        // Note the loop runs always assuming to close the TCPPool !
        while (running) {

            Worker worker = null;
            try {

                // Check out if we can fill up the pool with new threads after connection timeout of any worker

                if (workerPool.isEmpty()) {

                    // If the worker pool is empty the listen socket oust be closed in order to give back
                    // the tcp port resources. It will be created implicitly on new demand.
                    if (listenSocket != null) {
                        // With no free worker the port is closed, so clients are refused instead
                        // of waiting unserved; it is reopened after a worker is polled.
                        logger.fine("TCP worker pool is empty; closing tcp listen socket");
                        listenSocket.close();
                        listenSocket = null;
                    }

                    // Iterate over all worker that are running to detect if there are worker that are expired (timeout)
                    // The idle timeout for an worker CAN be locally changes so it is not always the same value.
                    List<Worker> toIterate = new ArrayList<Worker>(activeWorkers);
                    // A copy is iterated because matching entries are removed from activeWorkers
                    // inside the loop.
                    for (Worker activeWorker : toIterate) {

                        if (activeWorker.isIdle()) {
                            // Closes the client socket and blocks this thread for up to about 4 s;
                            // the replacement keeps the total at the configured count.
                            activeWorker.shutdown();
                            activeWorkers.remove(activeWorker);
                            createAndStartWorker();  // replace all destroyed workers
                        }
                    }
                }

                // Get a worker
                try {
                    // If we / the user has set a timeout, we use it, otherwise we sleep "forever".
                    // The value is in seconds:
                    int timeout = endpoint.getConnectionTimeout();
                    // Timeout is in seconds; 0 or less waits without limit. A null result loops
                    // back, so while all workers are busy this timeout is also the interval
                    // between idle scans.
                    worker = workerPool.poll((timeout > 0 ? timeout : Long.MAX_VALUE), TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    logger.log(Level.WARNING, "TCP worker has been interrupted", e);
                }

                // Also reached after an interrupt, so the loop rechecks running.
                if (worker == null) {
                    // connection timeout, no worker available, so jump to top and try again.
                    continue;
                }
                else {
                    // Go on with a worker and wait now for the listen socket - a new client connection

                    // Create a new listen socket server if there is no one available
                    if (listenSocket == null) {
                        if (endpoint.isSecureConnection()) {
                            SSLHelper contextFactory = new SSLHelper();

                            SecurityProtocol secProtocol = endpoint.getProtocol();
                            contextFactory.setProtocol(secProtocol.getProtocolName());

                            // create and fill list with certificate checks
                            List<CertificateCheck> certChecks = null;

                            // Certificate checks apply only to authenticated endpoints; otherwise
                            // the context gets a null list. Expiry is always checked. The issuer
                            // is checked against the trust store when accepted issuers are sent;
                            // otherwise the client must be configured in the scenario.
                            if (endpoint.isAuthenticated()) {
                                NamedReference<Credential> signer = endpoint.getTrustedSigner();

                                certChecks = new ArrayList<CertificateCheck>();
                                certChecks.add(new CertificateExpirationCheck());
                                if (signer != null) {
                                    certChecks.add(new CheckTrustedSigner(signer));
                                }
                                if (endpoint.isSendAcceptedIssuers()) {
                                    certChecks.add(new CheckIssuerByTrustStore());
                                }
                                else {
                                    certChecks.add(new CheckUserIsConfiguredInScenario(endpoint.getProcessScenarioID()));
                                }
                            }

                            // create the SSL context with the certificate checks
                            SSLContext sslContext = contextFactory.createServerContext(certChecks, endpoint.isSendAcceptedIssuers());

                            SSLServerSocketFactory socketFactory = sslContext.getServerSocketFactory();
                            SSLServerSocket sslServerSocket = (SSLServerSocket)socketFactory.createServerSocket(endpoint.getPort());

                            // set client authentication based on endpoint settings
                            if (endpoint.isAuthenticated()) {
                                sslServerSocket.setNeedClientAuth(true);
                            }
                            listenSocket = sslServerSocket;
                        }
                        else {
                            listenSocket = new ServerSocket(endpoint.getPort());
                        }
                    }

                    // A shutdown that found no listen socket to close is seen here; the socket is closed
                    // after the loop.
                    if (!running) {
                        break;
                    }
                    // THIS IS THE BLOCKING POINT, the ACCEPT METHOD WAITS FOR A NEW CLIENT CONNECTION HERE !!!!!!!!!!!!!
                    Socket clientSocket = listenSocket.accept();

                    if (worker != null) {
                        int idleTimeoutSeconds = endpoint.getIdleTimeout();
                        if (idleTimeoutSeconds > 0) {
                            // Idle timeout is in seconds, e.g. 30 becomes 30000 ms; 0 or less
                            // keeps the socket default.
                            clientSocket.setSoTimeout(idleTimeoutSeconds * 1000);
                        }
                        // used actual timeout and add 10 seconds to avoid wrong retirement!
                        // but don't retire worker immediately if timeout is 0
                        int retirementSeconds = (idleTimeoutSeconds == 0) ? 60 : idleTimeoutSeconds + 10;
                        // Retirement allows 10 s beyond the socket timeout, e.g. idle 30 s gives
                        // 40 s. Idle 0 sets no socket timeout and uses 60 s.
                        worker.handOverAndServe(clientSocket, retirementSeconds);
                    }
                }
            }
            catch (Exception e) {
                // Any failure, including SSL setup and accept errors, drops the listen socket; the
                // next polled worker reopens it.
                ResourceHelper.close(listenSocket);
                listenSocket = null;
                // This code optimistically assumes that a tcp error is caused by a shutdown of the pool thread
                // because a server socket error appears quite seldom (typically by a global failure and/or server shutdown)
                if (running) {
                    // While running, report the failure, pause, then replace the polled worker,
                    // which was still in wait() and in neither workerPool nor activeWorkers.
                    // A shutdown ends the pause and stops that worker with all others.
                    EventHelper.notifyEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "TCPServerWorkerPool: Server socked received error.",
                            scenarioContext, EventHelper.createFromThrowable("TCP inbound handler", e));

                    // Wait before restarting a client...
                    try {
                        // The interrupt from shutdown ends this pause early.
                        Thread.sleep(30 * 1000);
                    }
                    catch (InterruptedException e1) {
                    }

                    // Reinitialize the pool
                    if (running && worker != null) {
                        worker.shutdown();
                        activeWorkers.remove(worker);
                        createAndStartWorker(); // replace broken worker
                    }
                }
            }
        }
        ResourceHelper.close(listenSocket);
    }

}
