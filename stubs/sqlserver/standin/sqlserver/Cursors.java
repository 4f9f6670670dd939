// Stand-in for SQL Server (test support, not part of the driver): API server cursors (sp_cursor*).
package standin.sqlserver;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cursor procedures (sp_cursoropen 2, sp_cursorprepare 3, sp_cursorexecute 4,
 * sp_cursorprepexec 5, sp_cursorunprepare 6, sp_cursorfetch 7, sp_cursor 1, sp_cursorclose 9).
 * A cursor takes the rows of its SELECT when it opens and keeps them by handle on the session,
 * with the fetch buffer (first row and row count) as its position. When the SELECT reads one
 * table and holds that table's primary key, the cursor is keyed: a KEYSET cursor reads each row
 * again by its key when it fetches it (a deleted row comes back as NULLs), and sp_cursor updates,
 * deletes and inserts through the key. A statement that is not one SELECT runs directly, after
 * INFO 16954. With AUTO_CLOSE the cursor closes once a fetch reaches the end: that fetch answers
 * return status 16.
 */
final class Cursors {
    // scrollopt and ccopt bits, fetch types, sp_cursor operations.
    private static final int KEYSET = 0x1, DYNAMIC = 0x2, FORWARD_ONLY = 0x4, STATIC = 0x8, FAST_FORWARD = 0x10,
            AUTO_FETCH = 0x2000, AUTO_CLOSE = 0x4000, READ_ONLY = 0x1;
    private static final int FIRST = 0x1, NEXT = 0x2, PREV = 0x4, LAST = 0x8, ABSOLUTE = 0x10, RELATIVE = 0x20,
            REFRESH = 0x80, INFO = 0x100, PREV_NOADJUST = 0x200;
    private static final int UPDATE = 0x1, DELETE = 0x2, INSERT = 0x4;
    /** Return status of a call after which the cursor is closed. */
    private static final int CLOSED = 16;

    /** An open cursor. */
    static final class Cursor {
        TdsColumn[] columns;
        final List<Object[]> rows = new ArrayList<>(); // values ready to write
        final List<Object[]> keys = new ArrayList<>(); // key values per row (keyed cursors)
        String table;       // quoted schema.table of a keyed cursor, else null
        String[] names;     // the table's column of each result column
        int[] key;          // result columns that make the key
        int scrollopt, ccopt, first, count;
    }

    private Cursors() {
    }

    static void register() {
        String options = "@scrollopt int = 4 OUTPUT, @ccopt int = 1 OUTPUT, @rowcount int = 20 OUTPUT";
        Procedures.system("sp_cursoropen", "@cursor int OUTPUT, @stmt nvarchar(max), " + options, true, (ctx, a, extra) -> {
            // With PARAMETERIZED_STMT the first further argument declares the parameters the rest bind to.
            boolean parameterized = (Procedures.integer(a, "@scrollopt") & 0x1000) != 0 && !extra.isEmpty();
            String declarations = parameterized ? (String) extra.remove(0).value : null;
            return open(ctx, a, Procedures.string(a, "@stmt"), declarations, extra);
        });
        Procedures.system("sp_cursorprepare", "@handle int OUTPUT, @params nvarchar(max), @stmt nvarchar(max), "
                + "@options int = 0 OUTPUT, @scrollopt int = 4 OUTPUT, @ccopt int = 1 OUTPUT", false, Cursors::prepare);
        Procedures.system("sp_cursorexecute", "@handle int, @cursor int OUTPUT, " + options, true, (ctx, a, extra) -> {
            String[] prepared = Procedures.prepared(ctx, a);
            return open(ctx, a, prepared[1], prepared[0], extra);
        });
        Procedures.system("sp_cursorprepexec", "@handle int OUTPUT, @cursor int OUTPUT, @params nvarchar(max), "
                + "@stmt nvarchar(max), " + options, true, (ctx, a, extra) -> {
            Procedures.prepare(ctx, a);
            return open(ctx, a, Procedures.string(a, "@stmt"), Procedures.string(a, "@params"), extra);
        });
        Procedures.system("sp_cursorunprepare", "@handle int", false, (ctx, a, extra) -> {
            Procedures.prepared(ctx, a);
            ctx.session.prepared.remove(Procedures.integer(a, "@handle"));
            return 0;
        });
        Procedures.system("sp_cursorfetch", "@cursor int, @fetchtype int = 2, @rownum int = 1 OUTPUT, @nrows int = 20 OUTPUT",
                false, Cursors::fetch);
        Procedures.system("sp_cursor", "@cursor int, @optype int, @rownum int, @table nvarchar(4000) = NULL", true, Cursors::operate);
        Procedures.system("sp_cursorclose", "@cursor int", false, (ctx, a, extra) -> {
            cursor(ctx, a, "sp_cursorclose");
            ctx.session.cursors.remove(Procedures.integer(a, "@cursor"));
            return 0;
        });
    }

    private static Cursor cursor(BatchRunner ctx, Map<String, BatchRunner.Variable> a, String procedure) throws ServerError {
        Cursor c = ctx.session.cursors.get(Procedures.integer(a, "@cursor"));
        if (c == null) {
            throw new ServerError(16909, 16, procedure + ": The cursor identifier value provided (" + a.get("@cursor").value
                    + ") is not valid.");
        }
        return c;
    }

    // sp_cursorprepare: a handle for the statement (sp_prepare's); with options RETURN_METADATA (1) its columns as a COLMETADATA.
    private static int prepare(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        Procedures.prepare(ctx, a);
        if ((Procedures.integer(a, "@options") & 1) == 0) {
            return 0;
        }
        BatchRunner runner = runner(ctx, Procedures.string(a, "@params"), null);
        List<TSql.Statement> statements = runner.statements(Procedures.string(a, "@stmt"));
        if (statements.size() == 1 && statements.get(0).kind().equals("SELECT")) {
            try (PreparedStatement ps = runner.prepare(runner.h2Sql(statements.get(0)))) {
                ctx.out.columns(runner.columns(ps.getMetaData()), false);
                ctx.done(0, BatchRunner.SELECT, 0);
            }
        }
        return 0;
    }

    // A runner whose variables are the declared parameters bound to the arguments.
    private static BatchRunner runner(BatchRunner ctx, String declarations, List<Procedures.Arg> values) throws SQLException {
        Map<String, BatchRunner.Variable> variables = values == null ? BatchRunner.variables(declarations)
                : Procedures.bind(ctx, "sp_cursoropen", declarations == null ? List.of()
                        : Procedures.params(declarations, TSql.lex(declarations)), values, null);
        return new BatchRunner(ctx.session, ctx.out, variables, TokenWriter.DONEINPROC, ctx.noMetadata);
    }

    // The scroll and concurrency options granted: DYNAMIC goes as KEYSET, a STATIC or unkeyed cursor is READ_ONLY.
    private static void negotiate(Map<String, BatchRunner.Variable> a, boolean keyed) {
        int scroll = Procedures.integer(a, "@scrollopt"), cc = Procedures.integer(a, "@ccopt");
        int type = (scroll & DYNAMIC) != 0 ? KEYSET : scroll & (KEYSET | FORWARD_ONLY | STATIC | FAST_FORWARD);
        a.get("@scrollopt").value = (type == 0 ? FORWARD_ONLY : type) | scroll & 0x7000;
        boolean readOnly = !keyed || (type & (STATIC | FAST_FORWARD)) != 0;
        a.get("@ccopt").value = (readOnly ? READ_ONLY : cc & 0xF) | cc & 0x6000;
    }

    /** Opens a cursor on a statement: its COLMETADATA, with AUTO_FETCH its first rows, and the handle, options and row count. */
    private static int open(BatchRunner ctx, Map<String, BatchRunner.Variable> a, String stmt, String declarations,
            List<Procedures.Arg> values) throws SQLException, IOException {
        BatchRunner runner = runner(ctx, declarations, values);
        List<TSql.Statement> statements = runner.statements(stmt);
        if (statements.size() != 1 || !statements.get(0).kind().equals("SELECT")
                || statements.get(0).tokens().stream().anyMatch(t -> t.is("INTO"))) {
            ctx.out.message(false, 16954, 1, 10, "Executing SQL directly; no cursor.", ctx.session.server.name, "", 1);
            runner.run(stmt);
            a.get("@cursor").value = 0;
            a.get("@rowcount").value = -1;
            return 0;
        }
        Cursor c = new Cursor();
        try (PreparedStatement ps = runner.prepare(runner.h2Sql(statements.get(0))); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            c.columns = runner.columns(md);
            key(ctx, c, md);
            while (rs.next()) {
                Object[] row = new Object[c.columns.length];
                for (int k = 0; k < row.length; k++) {
                    row[k] = c.columns[k].fetch(rs, k + 1, ctx.session.textSize);
                }
                c.rows.add(row);
                if (c.key != null) {
                    Object[] key = new Object[c.key.length];
                    for (int k = 0; k < key.length; k++) {
                        key[k] = rs.getObject(c.key[k] + 1);
                    }
                    c.keys.add(key);
                }
            }
        }
        negotiate(a, c.key != null);
        c.scrollopt = Procedures.integer(a, "@scrollopt");
        c.ccopt = Procedures.integer(a, "@ccopt");
        int handle = ++ctx.session.lastCursor;
        ctx.session.cursors.put(handle, c);
        a.get("@cursor").value = handle;
        ctx.out.columns(c.columns, ctx.noMetadata);
        int status = 0;
        if ((c.scrollopt & AUTO_FETCH) != 0) {
            int wanted = Procedures.integer(a, "@rowcount");
            move(c, NEXT, 0, wanted);
            send(ctx, c, false);
            a.get("@rowcount").value = c.count;
            status = closeAtEnd(ctx, handle, c, wanted);
        } else {
            ctx.done(TokenWriter.DONE_COUNT, BatchRunner.SELECT, 0);
            a.get("@rowcount").value = (c.scrollopt & (FORWARD_ONLY | FAST_FORWARD)) != 0 ? -1 : c.rows.size();
        }
        return status;
    }

    // A cursor is keyed when its columns come from one table and hold that table's primary key.
    private static void key(BatchRunner ctx, Cursor c, ResultSetMetaData md) throws SQLException {
        String table = md.getTableName(1), schema = md.getSchemaName(1);
        c.names = new String[md.getColumnCount()];
        for (int k = 0; k < c.names.length; k++) {
            if (table.isEmpty() || !table.equals(md.getTableName(k + 1)) || !schema.equals(md.getSchemaName(k + 1))) {
                return;
            }
            c.names[k] = md.getColumnName(k + 1);
        }
        List<Integer> key = new ArrayList<>();
        try (ResultSet pk = ctx.session.h2.getMetaData().getPrimaryKeys(null, schema, table)) {
            while (pk.next()) {
                int at = List.of(c.names).indexOf(pk.getString("COLUMN_NAME"));
                if (at < 0) {
                    return;
                }
                key.add(at);
            }
        }
        if (!key.isEmpty()) {
            c.key = key.stream().mapToInt(Integer::intValue).toArray();
            c.table = SqlServerStandIn.quoted(schema, table);
        }
    }

    // The new fetch buffer: first row 0 before the first row, rows + 1 after the last.
    private static void move(Cursor c, int type, int rownum, int nrows) {
        int total = c.rows.size(), start;
        switch (type) {
            case FIRST -> start = nrows == 0 ? 0 : 1;
            case NEXT -> start = c.first <= 0 ? 1 : c.first + Math.max(c.count, 1);
            case PREV, PREV_NOADJUST -> {
                int from = c.first > total ? total + 1 : c.first;
                start = from - nrows;
                if (start < 1 && type == PREV && from > 1) {
                    start = 1; // the top of the result came early: the buffer starts at the first row
                }
            }
            case LAST -> start = nrows == 0 ? total + 1 : Math.max(1, total - nrows + 1);
            case ABSOLUTE -> start = rownum >= 0 ? rownum : total + rownum + 1;
            case RELATIVE -> start = (c.first > total ? total + 1 : c.first) + rownum;
            default -> start = c.first; // REFRESH
        }
        if (start < 1) {
            c.first = 0;
            c.count = 0;
        } else if (start > total) {
            c.first = total + 1;
            c.count = 0;
        } else {
            c.first = start;
            c.count = Math.min(nrows, total - start + 1);
        }
    }

    // The rows of the fetch buffer; a KEYSET cursor (or a refresh) reads each again by its key.
    private static void send(BatchRunner ctx, Cursor c, boolean refresh) throws SQLException, IOException {
        boolean nbc = ctx.session.tdsVersion >= Login.TDS_7_3A;
        for (int r = c.first; r < c.first + c.count; r++) {
            Object[] row = c.rows.get(r - 1);
            if (c.key != null && (refresh || (c.scrollopt & KEYSET) != 0)) {
                row = reread(ctx, c, r);
                c.rows.set(r - 1, row);
            }
            ctx.out.row(c.columns, row, nbc);
        }
        ctx.done(TokenWriter.DONE_COUNT, BatchRunner.SELECT, c.count);
    }

    private static Object[] reread(BatchRunner ctx, Cursor c, int r) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int k = 0; k < c.names.length; k++) {
            sql.append(k > 0 ? ", " : "").append(SqlServerStandIn.quoted(c.names[k]));
        }
        Object[] row = new Object[c.columns.length]; // a row deleted since: NULLs
        try (PreparedStatement ps = keyed(ctx, c, sql.append(" FROM ").append(c.table), r); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                for (int k = 0; k < row.length; k++) {
                    row[k] = c.columns[k].fetch(rs, k + 1, ctx.session.textSize);
                }
            }
        }
        return row;
    }

    // sql + " WHERE key = ..." for row r, prepared with the key's values bound after the values given.
    private static PreparedStatement keyed(BatchRunner ctx, Cursor c, StringBuilder sql, int r, Object... values) throws SQLException {
        for (int k = 0; k < c.key.length; k++) {
            sql.append(k == 0 ? " WHERE " : " AND ").append(SqlServerStandIn.quoted(c.names[c.key[k]])).append(" = ?");
        }
        PreparedStatement ps = ctx.session.h2.prepareStatement(sql.toString());
        int at = 0;
        for (Object v : values) {
            ps.setObject(++at, v);
        }
        for (Object v : c.keys.get(r - 1)) {
            ps.setObject(++at, v);
        }
        return ps;
    }

    // AUTO_CLOSE: a fetch that found fewer rows than it asked for has reached the end and closes the cursor.
    private static int closeAtEnd(BatchRunner ctx, int handle, Cursor c, int wanted) {
        if ((c.scrollopt & AUTO_CLOSE) != 0 && c.count < wanted) {
            ctx.session.cursors.remove(handle);
            return CLOSED;
        }
        return 0;
    }

    /** sp_cursorfetch: moves the fetch buffer and sends its rows; INFO answers the position and row count instead. */
    private static int fetch(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        Cursor c = cursor(ctx, a, "sp_cursorfetch");
        int type = Procedures.integer(a, "@fetchtype") & ~0x400; // SKIP_UPDT_CNCY changes nothing here
        int total = c.rows.size();
        if (type == INFO) {
            a.get("@rownum").value = c.first <= 0 ? 0 : c.first > total ? -1 : c.first;
            a.get("@nrows").value = total;
            return 0;
        }
        if ((c.scrollopt & (FORWARD_ONLY | FAST_FORWARD)) != 0 && (type & (PREV | LAST | ABSOLUTE | RELATIVE | PREV_NOADJUST)) != 0) {
            throw new ServerError(16911, 16, "sp_cursorfetch: The fetch type " + type
                    + " cannot be used with forward only cursors.");
        }
        Integer rownum = Procedures.integer(a, "@rownum"), nrows = Procedures.integer(a, "@nrows");
        int wanted = type == REFRESH ? c.count : nrows == null ? 20 : nrows;
        move(c, type, rownum == null ? 0 : rownum, wanted);
        ctx.out.columns(c.columns, ctx.noMetadata);
        send(ctx, c, type == REFRESH);
        return closeAtEnd(ctx, Procedures.integer(a, "@cursor"), c, wanted);
    }

    /**
     * sp_cursor: UPDATE, DELETE or INSERT on the rows of the fetch buffer (rownum 1.., 0 for all),
     * through the cursor's table and key. The values come as parameters named @column, or as one
     * string: a whole UPDATE/INSERT, "SET col = ..." or "VALUES (...)". Each row done answers a
     * DONEINPROC with count 1.
     */
    private static int operate(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> values)
            throws SQLException, IOException {
        Cursor c = cursor(ctx, a, "sp_cursor");
        int op = Procedures.integer(a, "@optype") & (UPDATE | DELETE | INSERT), rownum = Procedures.integer(a, "@rownum");
        if (op == 0) {
            return 0; // REFRESH, LOCK, SETPOSITION: nothing to change
        }
        if (c.key == null || (c.ccopt & READ_ONLY) != 0) {
            throw new ServerError(16929, 16, "The cursor is READ ONLY.");
        }
        List<String> columns = new ArrayList<>();
        List<Object> bound = new ArrayList<>();
        String text = null;
        for (Procedures.Arg v : values) {
            if (v.name == null || v.name.isEmpty()) {
                text = String.valueOf(v.value).trim();
            } else {
                columns.add(SqlServerStandIn.quoted(v.name.substring(1)));
                bound.add(v.value);
            }
        }
        String named = (String) a.get("@table").value; // NULL or empty: the cursor's own table
        String table = named == null || named.isBlank() ? c.table : named;
        if (op == INSERT) {
            String sql;
            if (text != null) {
                String upper = text.toUpperCase();
                sql = upper.startsWith("INSERT") ? text : "INSERT INTO " + table
                        + (upper.startsWith("VALUES") ? " " + text : " VALUES (" + text + ")");
            } else {
                sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                        + "?, ".repeat(columns.size()).replaceAll(", $", "") + ")";
            }
            try (PreparedStatement ps = ctx.session.h2.prepareStatement(sql)) {
                for (int k = 0; k < bound.size(); k++) {
                    ps.setObject(k + 1, bound.get(k));
                }
                ctx.done(TokenWriter.DONE_COUNT, BatchRunner.INSERT, ps.executeUpdate());
            }
            return 0;
        }
        if (rownum < 0 || rownum > c.count) {
            throw new ServerError(16931, 16, "sp_cursor: There are no rows in the current fetch buffer.");
        }
        for (int r = rownum == 0 ? c.first : c.first + rownum - 1; r < (rownum == 0 ? c.first + c.count : c.first + rownum); r++) {
            StringBuilder sql = new StringBuilder(op == DELETE ? "DELETE FROM " + table : "UPDATE " + table + " ");
            if (op == UPDATE && text != null) {
                String upper = text.toUpperCase();
                sql = new StringBuilder(upper.startsWith("UPDATE") ? text : sql + (upper.startsWith("SET") ? text : "SET " + text));
            } else if (op == UPDATE) {
                sql.append("SET ").append(String.join(" = ?, ", columns)).append(" = ?");
            }
            try (PreparedStatement ps = keyed(ctx, c, sql, r, op == UPDATE ? bound.toArray() : new Object[0])) {
                ctx.done(TokenWriter.DONE_COUNT, op == DELETE ? BatchRunner.DELETE : BatchRunner.UPDATE, ps.executeUpdate());
            }
        }
        return 0;
    }
}
