/*
 * Stand-in for the Broker process that BrokerClient and BrokerHeartbeat talk to; it is not the
 * real Broker and is not shipped with the driver. It reads the same broker.config as the client:
 *
 *   ClientListenerPort=N           the loopback port it listens on
 *   Server<id>=host:port           a database server it knows, for example Server1=localhost:1433
 *
 * On one port it answers, in the MessageBuffer format:
 *   - request type 1, action 1 (uuid, driver build, driver path): reply type 1, action 129 with the
 *     uuid and the host and port of the known server that last reported the lowest usage (a server
 *     not heard from counts as 0; on a tie the lowest id). With no server known it closes the
 *     connection without a reply.
 *   - type 1, action 2, a server's heartbeat (server type, id, usage, time, CPU time, 0, GC time):
 *     the report is kept while the heartbeat connection stays open. No reply, unless shutDown(id)
 *     was called for that server: then it replies action 3, shut down.
 *
 * Start: java -cp <test classes>:<classes> adobe.jdbc.broker.Broker, with broker.config in
 * $DDBROKER_DIR or else in the working directory.
 */
package adobe.jdbc.broker;

import adobe.jdbc.broker.utilities.MessageBuffer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class Broker implements Closeable {
    /** Server id to "host:port", from the configuration. */
    private final Map<Integer, String> servers = new TreeMap<>();
    /** Server id to its last heartbeat: usage, CPU time, GC time. */
    private final Map<Integer, long[]> reports = new ConcurrentHashMap<>();
    private final Set<Integer> toShutDown = ConcurrentHashMap.newKeySet();
    private int port = -1;
    private ServerSocket listener;

    public Broker(File config) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(config))) {
            String line;
            while (null != (line = in.readLine())) {
                int eq = line.indexOf('=');
                String key = line.substring(0, Math.max(eq, 0)).trim().toUpperCase();
                String value = line.substring(eq + 1).trim();
                if (key.equals("CLIENTLISTENERPORT")) {
                    port = Integer.parseInt(value);
                } else if (key.matches("SERVER\\d+")) {
                    servers.put(Integer.parseInt(key.substring("SERVER".length())), value);
                }
            }
        }
        if (port < 0) {
            throw new IOException(config + " gives no ClientListenerPort");
        }
    }

    /** Listens on the configured loopback port; each connection is served on its own thread. */
    public Broker start() throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread t = new Thread(() -> serve(socket), "Broker-" + socket.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "Broker-" + port);
        acceptor.start();
        return this;
    }

    /** The next heartbeat of this server is answered with action 3, shut down. */
    public void shutDown(int serverId) {
        toShutDown.add(serverId);
    }

    /** The last heartbeat of a server whose heartbeat connection is open: usage, CPU time, GC time; or null. */
    public long[] report(int serverId) {
        return reports.get(serverId);
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    private void serve(Socket socket) {
        Integer heartbeatId = null;
        MessageBuffer buffer = new MessageBuffer();
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                buffer.receive(in);
                if (1 != buffer.getRequestType()) {
                    continue;
                }
                if (1 == buffer.getAction()) {
                    String uuid = buffer.readString();
                    String address = leastUsedServer();
                    if (null == address) {
                        return;
                    }
                    int colon = address.lastIndexOf(':');
                    buffer.writeHeader(1, 129);
                    buffer.writeString(uuid);
                    buffer.writeString(address.substring(0, colon));
                    buffer.writeInt(Integer.parseInt(address.substring(colon + 1)));
                    buffer.send(out);
                } else if (2 == buffer.getAction()) {
                    buffer.readInt(); // server type
                    heartbeatId = buffer.readInt();
                    long usage = buffer.readInt();
                    buffer.readLong(); // time
                    long cpu = buffer.readLong();
                    buffer.readLong(); // 0
                    long gc = buffer.readLong();
                    reports.put(heartbeatId, new long[] {usage, cpu, gc});
                    if (toShutDown.remove(heartbeatId)) {
                        buffer.writeHeader(1, 3);
                        buffer.send(out);
                    }
                }
            }
        } catch (EOFException e) {
            // the other side closed the connection
        } catch (IOException e) {
            System.err.println("Broker: " + e);
        } finally {
            if (null != heartbeatId) {
                reports.remove(heartbeatId);
            }
        }
    }

    private String leastUsedServer() {
        String best = null;
        long bestUsage = Long.MAX_VALUE;
        for (Map.Entry<Integer, String> server : servers.entrySet()) {
            long[] report = reports.get(server.getKey());
            long usage = (null == report) ? 0 : report[0];
            if (usage < bestUsage) {
                best = server.getValue();
                bestUsage = usage;
            }
        }
        return best;
    }

    public static void main(String[] args) throws IOException {
        String dir = System.getenv("DDBROKER_DIR");
        Broker broker = new Broker(new File((null == dir) ? "." : dir.trim(), "broker.config")).start();
        System.out.println("Broker stand-in listening on " + broker.listener.getLocalSocketAddress());
    }
}
