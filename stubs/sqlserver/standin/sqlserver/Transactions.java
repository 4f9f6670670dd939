// Stand-in for SQL Server (test support, not part of the driver): transactions on the H2 connection.
package standin.sqlserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session's transaction, whether begun by SQL (BEGIN TRAN, implicit transactions) or by a
 * transaction manager request (packet type 14): @@TRANCOUNT, savepoints, and the ENVCHANGE
 * tokens that hand the client its 8-byte transaction descriptor (8 begin, 9 commit, 10 rollback).
 */
final class Transactions {
    private static final byte[] NONE = new byte[0];
    /** The isolation levels by the number a transaction manager request gives (SET TRANSACTION ISOLATION LEVEL names them). */
    static final List<String> ISOLATION = Arrays.asList(null, "READ UNCOMMITTED", "READ COMMITTED", "REPEATABLE READ",
            "SERIALIZABLE", "SNAPSHOT");

    private final Session session;
    private final Map<String, Savepoint> savepoints = new HashMap<>();
    int count;
    long descriptor;
    boolean implicit;
    private long issued;
    private String name;

    Transactions(Session session) {
        this.session = session;
    }

    void begin(TokenWriter out, String name) throws SQLException, IOException {
        if (count++ > 0) {
            return; // a nested BEGIN TRAN only counts
        }
        this.name = name;
        session.h2.setAutoCommit(false);
        descriptor = (long) session.spid << 32 | ++issued;
        out.envChange(TokenWriter.ENV_BEGIN_TRAN, bytes(descriptor), NONE);
    }

    /** COMMIT: the outermost one (or the whole transaction, for a transaction manager request) commits on H2. */
    void commit(TokenWriter out, boolean whole) throws SQLException, IOException {
        if (count == 0) {
            throw new ServerError(3902, 16, "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        }
        if (!whole && --count > 0) {
            return;
        }
        count = 0;
        session.h2.commit();
        end(out, TokenWriter.ENV_COMMIT_TRAN);
    }

    /** ROLLBACK: to a savepoint when named so, else of the whole transaction. */
    void rollback(TokenWriter out, String to) throws SQLException, IOException {
        if (count == 0) {
            throw new ServerError(3903, 16, "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        }
        if (to != null && !to.equals(name)) {
            Savepoint savepoint = savepoints.get(to);
            if (savepoint == null) {
                throw new ServerError(6401, 16, "Cannot roll back " + to + ". No transaction or savepoint of that name was found.");
            }
            session.h2.rollback(savepoint);
            return;
        }
        count = 0;
        session.h2.rollback();
        end(out, TokenWriter.ENV_ROLLBACK_TRAN);
    }

    void save(String to) throws SQLException {
        if (count == 0) {
            throw new ServerError(628, 16, "Cannot issue SAVE TRANSACTION when there is no active transaction.");
        }
        savepoints.put(to, session.h2.setSavepoint(to));
    }

    /** SET IMPLICIT_TRANSACTIONS: when on, H2 keeps its work open between statements. */
    void implicit(boolean on) throws SQLException {
        implicit = on;
        session.h2.setAutoCommit(count == 0 && !implicit);
    }

    /** Isolation level 1 to 5 as SET TRANSACTION ISOLATION LEVEL and transaction manager requests give it. */
    void isolation(int level) throws SQLException {
        isolation(ISOLATION.get(level));
    }

    void isolation(String level) throws SQLException {
        try (java.sql.Statement s = session.h2.createStatement()) {
            s.execute("SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL " + level);
        }
    }

    /**
     * A transaction manager request after its ALL_HEADERS: request type (2 bytes), then for begin
     * (5) an isolation byte and a name, for commit (7) and rollback (8) a name, a flags byte and,
     * with flag 1, the isolation and name of a transaction to begin next, for save (9) a name.
     * Names are B_VARCHAR: a length byte counting characters, then UCS-2.
     */
    void request(ByteBuffer in, TokenWriter out) throws SQLException, IOException {
        int type = in.getShort() & 0xFFFF;
        switch (type) {
            case 5 -> beginRequest(in, out);
            case 7, 8 -> {
                String to = name(in);
                int flags = in.hasRemaining() ? in.get() : 0;
                if (type == 7) {
                    commit(out, true);
                } else {
                    rollback(out, to);
                }
                if ((flags & 1) != 0) {
                    beginRequest(in, out);
                }
            }
            case 9 -> save(name(in));
            case 0, 1, 6 -> throw new ServerError(8501, 16, "MSDTC on server '" + session.server.name + "' is unavailable.");
            default -> throw new ServerError(4002, 16, "The transaction manager request type " + type + " is not valid.");
        }
        out.done(TokenWriter.DONE, 0, 0, 0);
    }

    private void beginRequest(ByteBuffer in, TokenWriter out) throws SQLException, IOException {
        int level = in.get();
        if (level < 0 || level >= ISOLATION.size()) {
            throw new ServerError(4002, 16, "The isolation level " + level + " is not valid.");
        }
        if (level > 0) {
            isolation(level);
        }
        begin(out, name(in));
    }

    private static String name(ByteBuffer in) {
        int n = in.hasRemaining() ? in.get() & 0xFF : 0;
        byte[] b = new byte[2 * n];
        in.get(b);
        return n == 0 ? null : new String(b, StandardCharsets.UTF_16LE);
    }

    /** After a reset: roll back silently unless the client keeps its transaction. */
    void reset(boolean keepTransaction) throws SQLException {
        if (!keepTransaction && count > 0) {
            session.h2.rollback();
            count = 0;
            savepoints.clear();
            descriptor = 0;
        }
        implicit(false);
    }

    private void end(TokenWriter out, int type) throws SQLException, IOException {
        savepoints.clear();
        name = null;
        session.h2.setAutoCommit(!implicit);
        out.envChange(type, NONE, bytes(descriptor));
        descriptor = 0;
    }

    private static byte[] bytes(long descriptor) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(descriptor).array();
    }
}
