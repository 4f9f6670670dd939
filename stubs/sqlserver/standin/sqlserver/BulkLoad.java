// Stand-in for SQL Server (test support, not part of the driver): bulk load (INSERT BULK and packet type 7).
package standin.sqlserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

/**
 * A bulk load: the batch {@code INSERT BULK table ([col] type [COLLATE name], ...) [WITH (options)]}
 * names the table and its columns; the next message, of packet type 7, brings COLMETADATA, ROW
 * tokens and DONE, and its rows go into the table on H2. The answer is a DONE with the row count.
 * Without the KEEP_NULLS option a NULL takes the column's default, as SQL Server does.
 */
final class BulkLoad {
    private final String table;
    private final List<String> columns = new ArrayList<>();
    private final boolean keepNulls;

    private BulkLoad(String table, boolean keepNulls) {
        this.table = table;
        this.keepNulls = keepNulls;
    }

    /** INSERT BULK: checks the table and columns on H2 and waits for the rows. */
    static BulkLoad declare(BatchRunner ctx, List<TSql.Token> t, String sql) throws SQLException {
        int open = 2;
        while (open < t.size() && !t.get(open).isSymbol("(")) {
            open++;
        }
        if (open == 2 || open == t.size()) {
            throw new ServerError(102, 15, "Incorrect syntax near '" + t.get(Math.min(open, t.size()) - 1).text() + "'.");
        }
        BulkLoad bulk = new BulkLoad(sql.substring(t.get(2).start(), t.get(open - 1).end()),
                t.stream().anyMatch(x -> x.is("KEEP_NULLS")));
        int depth = 0;
        for (int k = open; k < t.size(); k++) {
            TSql.Token x = t.get(k);
            depth += x.isSymbol("(") ? 1 : x.isSymbol(")") ? -1 : 0;
            if (depth == 0) {
                break;
            }
            if (depth == 1 && (t.get(k - 1).isSymbol("(") || t.get(k - 1).isSymbol(",")) && (x.kind() == TSql.WORD || x.kind() == TSql.QUOTED)) {
                bulk.columns.add(SqlServerStandIn.quoted(TSql.unquote(x)));
            }
        }
        try (PreparedStatement ps = ctx.session.h2.prepareStatement("SELECT " + String.join(", ", bulk.columns) + " FROM "
                + bulk.table + " WHERE 1 = 0")) {
            ps.getMetaData();
        }
        return bulk;
    }

    /** The rows of a packet type 7 message: COLMETADATA, then ROW/NBCROW tokens up to DONE. */
    void load(Session session, byte[] payload, TokenWriter out) throws SQLException, IOException {
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        if (!in.hasRemaining() || (in.get() & 0xFF) != TokenWriter.COLMETADATA) {
            throw new ServerError(4804, 16, "While reading current row from host, a premature end-of-message was encountered.");
        }
        TypeInfo[] types = new TypeInfo[in.getShort() & 0xFFFF];
        for (int k = 0; k < types.length; k++) {
            in.position(in.position() + 6); // user type, flags
            types[k] = TypeInfo.read(in);
            if (types[k].type == TdsColumn.TEXT || types[k].type == TdsColumn.NTEXT || types[k].type == TdsColumn.IMAGE) {
                for (int parts = in.get(); parts > 0; parts--) { // table name: its parts, each a US_VARCHAR
                    int chars = in.getShort() & 0xFFFF;
                    in.position(in.position() + 2 * chars);
                }
            }
            int chars = in.get() & 0xFF; // column name
            in.position(in.position() + 2 * chars);
        }
        if (types.length != columns.size()) {
            throw new ServerError(4817, 16, "Could not bulk load: the data has " + types.length + " columns, INSERT BULK named "
                    + columns.size() + ".");
        }
        // A batch goes in whole or not at all.
        boolean autoCommit = session.h2.getAutoCommit();
        Savepoint before = autoCommit ? null : session.h2.setSavepoint();
        session.h2.setAutoCommit(false);
        try {
            long rows = insert(session, in, types);
            if (autoCommit) {
                session.h2.commit();
            }
            out.done(TokenWriter.DONE, TokenWriter.DONE_COUNT, BatchRunner.INSERT, rows);
        } catch (SQLException | RuntimeException e) {
            if (autoCommit) {
                session.h2.rollback();
            } else {
                session.h2.rollback(before);
            }
            throw e;
        } finally {
            session.h2.setAutoCommit(autoCommit);
        }
    }

    private long insert(Session session, ByteBuffer in, TypeInfo[] types) throws SQLException {
        long rows = 0;
        for (int token; in.hasRemaining() && (token = in.get() & 0xFF) != TokenWriter.DONE; rows++) {
            if (token != TokenWriter.ROW && token != TokenWriter.NBCROW) {
                throw new ServerError(4804, 16, "Bulk load: unexpected token 0x" + Integer.toHexString(token) + " in the rows.");
            }
            byte[] nulls = new byte[token == TokenWriter.NBCROW ? (types.length + 7) / 8 : 0];
            in.get(nulls);
            List<Object> values = new ArrayList<>();
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns))
                    .append(") VALUES (");
            for (int k = 0; k < types.length; k++) {
                boolean isNull = nulls.length > 0 && (nulls[k / 8] >> (k % 8) & 1) != 0;
                Object value = isNull ? null : types[k].value(in, true);
                sql.append(k > 0 ? ", " : "").append(value == null && !keepNulls ? "DEFAULT" : "?");
                if (value != null || keepNulls) {
                    values.add(value);
                }
            }
            try (PreparedStatement ps = session.h2.prepareStatement(sql.append(')').toString())) {
                for (int k = 0; k < values.size(); k++) {
                    ps.setObject(k + 1, values.get(k));
                }
                ps.executeUpdate();
            }
        }
        if (in.remaining() != 12) { // DONE: status, curcmd, row count in 8 bytes (TDS 7.2 on)
            throw new ServerError(4804, 16, "While reading current row from host, a premature end-of-message was encountered.");
        }
        return rows;
    }
}
