/*
 * Runs the worker pool's TLS endpoint against clients with different certificates. Once per class,
 * the JDK's keytool builds PKCS12 stores in a new directory under target. System properties point
 * the JSSE defaults at server.p12 as the key store and ca.p12 as the trust store, and scenario S1
 * gets the client, expired and rogue certificates as its users. Each exchange starts a pool
 * through TCPServerWorkerPoolTest's helpers and connects with a TLS 1.3 context that trusts the
 * server's own store. It then sends one line. A refusal is a null answer plus an ERROR event.
 */
package emds.epi.impl.adapter.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.util.ssl.CheckUserIsConfiguredInScenario;
import emds.util.ssl.SecurityProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TLS endpoint of the TCP worker pool with client certificate checks, with key material made
 * by the JDK's keytool: a server key, a signer "ca", a client signed by it, an expired client and
 * a self-signed "rogue" client.
 */
public class TLSEndpointTest {
    /**
     * One password serves every store and key. It is passed to keytool as -storepass and is used
     * to load the stores.
     */
    private static final String PASSWORD = "changeit";
    private static File dir;

    @BeforeClass
    public static void makeKeyMaterial() throws Exception {
        TCPServerWorkerPoolTest.registerEventEngine();
        // A relative path: the working directory must contain target.
        dir = Files.createTempDirectory(new File("target").toPath(), "tls").toFile();
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=localhost", "-keystore", "server.p12");
        // bc:c marks the ca certificate as a certificate authority, so certificates it signs can
        // chain to it.
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "ca", "-dname", "CN=ca", "-ext", "bc:c", "-keystore", "ca.p12");
        keytool("-exportcert", "-rfc", "-alias", "ca", "-file", "ca.pem", "-keystore", "ca.p12");
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "client", "-dname", "CN=client", "-keystore", "client.p12");
        keytool("-certreq", "-alias", "client", "-file", "client.csr", "-keystore", "client.p12");
        keytool("-gencert", "-rfc", "-alias", "ca", "-infile", "client.csr", "-outfile", "client.pem", "-keystore", "ca.p12");
        // The signed client certificate followed by the ca certificate forms the chain that
        // keytool imports as the reply for the client key.
        Files.write(new File(dir, "chain.pem").toPath(), (new String(Files.readAllBytes(new File(dir, "client.pem").toPath()), "US-ASCII")
                + new String(Files.readAllBytes(new File(dir, "ca.pem").toPath()), "US-ASCII")).getBytes("US-ASCII"));
        // Importing the chain under the key's alias replaces the client's self-signed certificate
        // with the one signed by ca.
        keytool("-importcert", "-noprompt", "-alias", "client", "-file", "chain.pem", "-keystore", "client.p12");
        // The certificate starts 10 days ago and lasts 1 day, so it has been expired for about 9
        // days.
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "expired", "-dname", "CN=expired", "-startdate", "-10d", "-validity", "1", "-keystore", "expired.p12");
        // Self-signed, so no chain leads to ca.
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "rogue", "-dname", "CN=rogue", "-keystore", "rogue.p12");

        // The JSSE default key and trust managers read these properties when they are first
        // created.
        System.setProperty("javax.net.ssl.keyStore", new File(dir, "server.p12").getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "ca.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        List<Credential> users = new ArrayList<Credential>();
        // All three certificates are users of S1. The expired and rogue refusals therefore come
        // from the certificate checks, not from the user list, and S2 has no entry.
        for (String user : new String[] { "client", "expired", "rogue" }) {
            users.add(new Credential(certificate(user)));
        }
        Map<String, List<Credential>> scenarioUsers = new HashMap<String, List<Credential>>();
        scenarioUsers.put("S1", users);
        ServiceRegistry.registerService(CheckUserIsConfiguredInScenario.SCENARIO_USERS, scenarioUsers);
    }

    static void keytool(String... arguments) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(arguments));
        command.addAll(Arrays.asList("-storepass", PASSWORD));
        // Runs keytool inside the key directory with stderr merged into stdout. All output is read
        // before waitFor, because a full pipe could otherwise stall the process. On a nonzero
        // exit, the output becomes the assertion message.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 0, process.waitFor());
    }

    static KeyStore keyStore(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(dir, name + ".p12"));
        try {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        finally {
            in.close();
        }
        return keyStore;
    }

    static X509Certificate certificate(String name) throws Exception {
        // Each store holds its key under an alias equal to its file name. For a key entry,
        // getCertificate gives the first certificate of the chain, so for client it is the
        // certificate signed by ca.
        return (X509Certificate) keyStore(name).getCertificate(name);
    }

    /** An authenticated TLS endpoint of scenario S1 */
    static TCPEndpointData endpoint(String signer, boolean sendAcceptedIssuers) throws Exception {
        // One worker, so each exchange uses the pool's only session.
        TCPEndpointData endpoint = TCPServerWorkerPoolTest.endpoint(1);
        endpoint.setSecureConnection(true);
        endpoint.setProtocol(SecurityProtocol.TLS_1_3);
        endpoint.setAuthenticated(true);
        // Without a signer, no trusted signer is set on the endpoint.
        if (signer != null) {
            endpoint.setTrustedSigner(new NamedReference<Credential>(signer, new Credential(certificate(signer))));
        }
        endpoint.setSendAcceptedIssuers(sendAcceptedIssuers);
        endpoint.setProcessScenarioID("S1");
        return endpoint;
    }

    /** Starts a pool on the endpoint, sends "hello" with the client's key (null for none) and gives the answer */
    static String exchange(TCPEndpointData endpoint, String client) throws Exception {
        // Clears the events so that awaitEvent in assertRefused sees only what this exchange
        // logged.
        TCPServerWorkerPoolTest.events.clear();
        TCPServerWorkerPoolTest.start(TCPServerWorkerPoolTest.ECHO, endpoint, null);
        // Null keys make the client present no certificate.
        KeyManager[] keys = null;
        if (client != null) {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore(client), PASSWORD.toCharArray());
            keys = keyManagers.getKeyManagers();
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The client trusts the certificate of the server's key in server.p12, which is the key
        // the pool uses through the system properties.
        trust.init(keyStore("server"));
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(keys, trust.getTrustManagers(), null);
        return TCPServerWorkerPoolTest.exchange(TCPServerWorkerPoolTest.connect(context.getSocketFactory(), endpoint.getPort()), "hello");
    }

    @After
    public void shutdownPool() {
        TCPServerWorkerPoolTest.stop();
    }

    static void assertRefused(TCPEndpointData endpoint, String client) throws Exception {
        // A refusal needs both a null answer and an ERROR event from the listener. The pool is
        // then stopped so the next call can start a new one on a new port.
        assertNull(exchange(endpoint, client));
        TCPServerWorkerPoolTest.awaitEvent("TCP/IP-Inbound listener failed");
        TCPServerWorkerPoolTest.stop();
    }

    @Test
    public void servesAClientThatPassesTheChecks() throws Exception {
        assertEquals("echo:hello", exchange(endpoint("ca", false), "client"));
        TCPServerWorkerPoolTest.stop();
        // A client also passes when no signer is set, provided sendAcceptedIssuers is on.
        assertEquals("echo:hello", exchange(endpoint(null, true), "client"));
    }

    @Test
    public void refusesAClientThatFailsACheck() throws Exception {
        // In order: no client certificate, an expired certificate, a certificate not signed by ca,
        // and a user not listed for scenario S2.
        assertRefused(endpoint(null, false), null);
        assertRefused(endpoint(null, false), "expired");
        assertRefused(endpoint("ca", false), "rogue");
        TCPEndpointData otherScenario = endpoint("ca", false);
        otherScenario.setProcessScenarioID("S2");
        assertRefused(otherScenario, "client");
    }
}
