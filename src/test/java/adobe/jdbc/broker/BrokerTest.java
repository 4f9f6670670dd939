/*
 * Tests a Broker started from a broker.config file under DDBROKER_DIR, and the client and
 * heartbeat that talk to it. Each test that needs a running broker first calls writeConfig, which
 * picks a loopback port and writes it with one server address. The heartbeat test then polls
 * broker.report until the heartbeat's report appears, checks it, sends shutDown, and polls until
 * the report is gone.
 */
package adobe.jdbc.broker;

import adobe.jdbc.broker.client.BrokerClient;
import adobe.jdbc.broker.server.BrokerHeartbeat;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

public class BrokerTest {
    static final Path CONFIG = Path.of(System.getenv("DDBROKER_DIR"), "broker.config");

    /** The usage method the heartbeat reports: one connection in use, so it never exits the JVM. */
    public static int usage(String prefix) {
        return "jdbc:".equals(prefix) ? 1 : 0;
    }

    static int writeConfig() throws IOException {
        int port;
        // Port 0 lets the system choose a free port. The socket closes before the Broker binds it,
        // so the port is only likely to still be free.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Files.createDirectories(CONFIG.getParent());
        // The client test expects exactly this Server1 value back from resolveServerAddress.
        Files.writeString(CONFIG, "ClientListenerPort=" + port + "\nServer1=dbhost:1433\n");
        return port;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 20 ms and fails the test once 10 seconds pass without it
        // holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    @Test
    void resolveServerAddressAsksTheBroker() throws Exception {
        writeConfig();
        try (Broker broker = new Broker(CONFIG.toFile()).start()) {
            assertEquals("dbhost:1433", new BrokerClient("test", 1).resolveServerAddress("SQLServer", "1.0"));
        }
    }

    @Test
    void missingConfigIsReported() throws Exception {
        // With no config file, resolveServerAddress must fail with a message ending "does not
        // exist".
        Files.deleteIfExists(CONFIG);
        Exception e = assertThrows(RuntimeException.class, () -> new BrokerClient("test", 1).resolveServerAddress("SQLServer", "1.0"));
        assertTrue(e.getMessage().endsWith("does not exist"), e.getMessage());
    }

    @Test
    void shutDownReplyEndsTheHeartbeatLoop() throws Exception {
        int port = writeConfig();
        try (Broker broker = new Broker(CONFIG.toFile()).start()) {
            Thread heartbeat = new Thread(new BrokerHeartbeat("localhost:" + port, 1, 1, 0, BrokerTest.class.getMethod("usage", String.class)));
            heartbeat.setDaemon(true);
            heartbeat.start();
            // Reading the report before the first heartbeat arrives would index a null array.
            await(() -> null != broker.report(1));
            assertEquals(1, broker.report(1)[0]);
            assertTrue(broker.report(1)[1] > 1, "CPU time");

            broker.shutDown(1);
            // The Broker drops the report when the heartbeat closes its connection, after its loop.
            await(() -> null == broker.report(1));
            // It now waits for the usage to reach 0 before it ends the process.
            assertTrue(heartbeat.isAlive());
        }
    }
}
