// Stand-in for SQL Server (test support, not part of the driver): one client connection.
package standin.sqlserver;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A connection: login, then one request at a time dispatched by packet type, on its own H2
 * connection. A reader thread takes the client's messages off the socket so that an attention
 * (packet type 6) can cancel the request that is running.
 */
final class Session implements Runnable {
    private static final Packets.Message CLOSED = new Packets.Message(-1, 0, new byte[0]);

    final SqlServerStandIn server;
    final int spid;
    final Packets packets;
    final Transactions tx = new Transactions(this);
    final AtomicBoolean attention = new AtomicBoolean();
    final Socket socket;
    volatile java.sql.Statement running;

    // Set at login; h2 is the connection to the current database's H2 database, the others stay open for USE.
    Connection h2;
    private final Map<String, Connection> h2ByDatabase = new HashMap<>();
    int tdsVersion;
    int packetSize = 4096;
    String user;
    // The client's workstation and program names from the login record (HOST_NAME(), APP_NAME()).
    String hostName, appName;
    String database;
    String loginDatabase;
    // The client asked for column encryption at login: COLMETADATA then carries the key table and crypto metadata.
    boolean columnEncryption;
    // The logins of EXECUTE AS LOGIN, the latest last; REVERT goes back one.
    final Deque<String> executeAs = new ArrayDeque<>();

    // SET options and the values @@ROWCOUNT and @@ERROR report.
    int rowCount;
    int textSize = Integer.MAX_VALUE;
    long lockTimeout = -1;
    boolean noCount, fmtOnly;
    final Map<String, String> options = new HashMap<>();
    long lastRowCount;
    int lastError;

    // Prepared statements by handle: {parameter declarations, statement} (sp_prepare, sp_prepexec).
    final Map<Integer, String[]> prepared = new HashMap<>();
    int lastHandle;
    // The table and columns of the last INSERT BULK, waiting for its rows (packet type 7).
    BulkLoad bulkLoad;
    // Open server cursors by handle (sp_cursoropen...).
    final Map<Integer, Cursors.Cursor> cursors = new HashMap<>();
    int lastCursor;

    Session(SqlServerStandIn server, Socket socket, int spid) throws IOException {
        this.server = server;
        this.socket = socket;
        this.spid = spid;
        this.packets = new Packets(socket.getInputStream(), new BufferedOutputStream(socket.getOutputStream()), spid);
    }

    @Override
    public void run() {
        try {
            if (Login.run(this)) {
                serve();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }

    void close() {
        try {
            socket.close();
            if (h2 != null) {
                h2.close(); // rolls back what is still open
            }
            for (Connection c : h2ByDatabase.values()) {
                c.close();
            }
        } catch (IOException | SQLException e) {
            // closing anyway
        }
        server.sessions.remove(this);
    }

    private void serve() throws IOException, InterruptedException {
        BlockingQueue<Packets.Message> queue = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (Packets.Message m; (m = packets.read()) != null; queue.put(m)) {
                    if (m.type() == Packets.ATTENTION) {
                        cancel();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // connection closed
            } finally {
                queue.add(CLOSED);
            }
        }, "sqlserver-standin-reader-" + spid);
        reader.setDaemon(true);
        reader.start();
        for (Packets.Message m; (m = queue.take()) != CLOSED; ) {
            dispatch(m);
        }
    }

    private void cancel() {
        attention.set(true);
        java.sql.Statement statement = running;
        if (statement != null) {
            try {
                statement.cancel();
            } catch (SQLException e) {
                // it ended meanwhile
            }
        }
    }

    /** Answers one request by its packet type (the login's own messages, SSPI 17 among them, are read by Login). */
    private void dispatch(Packets.Message m) throws IOException {
        TokenWriter out = new TokenWriter(packets, packetSize);
        out.keyTable = columnEncryption;
        if (m.type() == Packets.ATTENTION) {
            // The attention is acknowledged here unless the request it stopped already did.
            if (attention.getAndSet(false)) {
                out.done(TokenWriter.DONE, TokenWriter.DONE_ATTN, 0, 0);
                out.end();
            }
            return;
        }
        boolean fatal = false;
        try {
            if (m.resetsConnection() || m.type() == Packets.RESET) {
                reset(out, (m.status() & Packets.RESET_SKIP_TRAN) != 0);
            }
            switch (m.type()) {
                case Packets.SQL_BATCH -> {
                    int at = allHeaders(m.payload());
                    new BatchRunner(this, out).run(new String(m.payload(), at, m.payload().length - at, StandardCharsets.UTF_16LE));
                }
                case Packets.RPC -> Rpc.run(this, m.payload(), allHeaders(m.payload()), out);
                case Packets.BULK_LOAD -> {
                    BulkLoad bulk = bulkLoad;
                    bulkLoad = null;
                    if (bulk == null) {
                        throw new ServerError(4804, 16, "Bulk load data came without an INSERT BULK before it.");
                    }
                    bulk.load(this, m.payload(), out);
                }
                case Packets.TRANSACTION_MANAGER -> {
                    int at = allHeaders(m.payload());
                    tx.request(ByteBuffer.wrap(m.payload(), at, m.payload().length - at).order(ByteOrder.LITTLE_ENDIAN), out);
                }
                case Packets.RESET -> out.done(TokenWriter.DONE, 0, 0, 0);
                default -> {
                    fatal = true;
                    throw ServerError.protocol("packet type " + m.type() + " is not served here.");
                }
            }
        } catch (SQLException | RuntimeException e) {
            ServerError error = e instanceof SQLException ? ServerError.from((SQLException) e) : ServerError.protocol(e.toString());
            fatal |= error.severity >= 20;
            out.message(true, error.number, 1, error.severity, error.getMessage(), server.name, "", 1);
            out.done(TokenWriter.DONE, TokenWriter.DONE_ERROR, 0, 0);
        }
        if (attention.getAndSet(false)) {
            out.done(TokenWriter.DONE, TokenWriter.DONE_ATTN, 0, 0);
        }
        out.end();
        if (fatal) {
            socket.close();
        }
    }

    /**
     * Skips ALL_HEADERS (TDS 7.2 and later): a total length, then headers each with a length and a
     * type (2 holds the transaction descriptor and the outstanding request count). Returns where
     * the request's own data starts.
     */
    static int allHeaders(byte[] p) throws ServerError {
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int total = p.length >= 4 ? b.getInt(0) : 0, at = 4;
        while (total <= p.length && at < total) {
            int length = at + 6 <= total ? b.getInt(at) : 0;
            if (length < 6 || length > total - at) {
                break;
            }
            at += length;
        }
        if (total >= 4 && total <= p.length && at == total) {
            return total;
        }
        throw ServerError.protocol("the request has no valid ALL_HEADERS.");
    }

    /**
     * RESETCONNECTION: SET options, database and (unless kept) the transaction back to their state
     * at login; open cursors close. Prepared statements stay.
     */
    private void reset(TokenWriter out, boolean keepTransaction) throws SQLException, IOException {
        tx.reset(keepTransaction);
        rowCount = 0;
        textSize = Integer.MAX_VALUE;
        noCount = false;
        fmtOnly = false;
        options.clear();
        switchDatabase(loginDatabase);
        executeAs.clear();
        cursors.clear();
        bulkLoad = null;
        tx.isolation(2);
        out.envChange(TokenWriter.ENV_RESET_ACK, "", "");
    }

    /** USE: a database the server holds becomes the current one, outside a transaction (each has its own H2 connection). */
    void useDatabase(String name, TokenWriter out, int line) throws IOException, SQLException {
        String db = server.databaseName(name);
        if (db == null) {
            throw new ServerError(911, 16, "Database '" + name + "' does not exist. Make sure that the name is entered correctly.");
        }
        if (tx.count > 0 && !db.equals(database)) {
            throw new ServerError(226, 16, "USE statement not allowed within multi-statement transaction (the stand-in keeps each database's work on its own H2 connection).");
        }
        String old = database;
        switchDatabase(db);
        out.envChange(TokenWriter.ENV_DATABASE, database, old);
        out.message(false, 5701, 1, 0, "Changed database context to '" + database + "'.", server.name, "", line);
    }

    // The H2 connection of another database takes over, with the current one's auto-commit, isolation and lock timeout.
    private void switchDatabase(String db) throws SQLException {
        if (db.equals(database)) {
            return;
        }
        Connection next = h2ByDatabase.remove(db);
        if (next == null) {
            next = server.openH2(db);
        }
        next.setAutoCommit(h2.getAutoCommit());
        next.setTransactionIsolation(h2.getTransactionIsolation());
        if (lockTimeout >= 0) {
            try (java.sql.Statement s = next.createStatement()) {
                s.execute("SET LOCK_TIMEOUT " + lockTimeout);
            }
        }
        h2ByDatabase.put(database, h2);
        h2 = next;
        database = db;
    }

    /** The login the session runs as: the latest EXECUTE AS LOGIN, else the login's own. */
    String currentLogin() {
        return executeAs.isEmpty() ? user : executeAs.peekLast();
    }

    /** The value of a global variable (@@NAME) as SQL for H2, or null if there is none by that name. */
    String globalVariable(String name) {
        return switch (name) {
            case "@@VERSION" -> SqlServerStandIn.literal(server.version());
            case "@@MAX_PRECISION" -> "CAST(38 AS TINYINT)";
            case "@@TRANCOUNT" -> String.valueOf(tx.count);
            case "@@ROWCOUNT" -> String.valueOf(lastRowCount);
            case "@@ERROR" -> String.valueOf(lastError);
            case "@@SPID" -> "CAST(" + spid + " AS SMALLINT)";
            case "@@SERVERNAME" -> SqlServerStandIn.literal(server.name);
            case "@@TEXTSIZE" -> String.valueOf(textSize);
            case "@@LOCK_TIMEOUT" -> String.valueOf(lockTimeout);
            case "@@LANGUAGE" -> SqlServerStandIn.literal(SqlServerStandIn.LANGUAGE);
            case "@@DATEFIRST" -> "CAST(7 AS TINYINT)";
            case "@@IDENTITY" -> "SCOPE_IDENTITY()";
            default -> null;
        };
    }
}
