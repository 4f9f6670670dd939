// Stand-in for SQL Server (test support, not part of the driver): runs a SQL batch on H2.
package standin.sqlserver;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Runs the statements of one SQL batch (packet type 1) and answers each: COLMETADATA, ROW and a
 * DONE with the row count for a result, a DONE with the update count for INSERT/UPDATE/DELETE/MERGE,
 * ERROR for a failure. T-SQL that H2 lacks is answered here: SET options, USE, CREATE DATABASE,
 * transactions, EXECUTE AS LOGIN and REVERT, PRINT, IF/ELSE, DECLARE, RETURN, EXEC, WAITFOR DELAY, CREATE/ALTER/DROP
 * PROCEDURE, INSERT ... OUTPUT inserted.col, and in statements @@variables, SERVERPROPERTY,
 * DATABASEPROPERTYEX, DB_NAME(), SUSER_SNAME(), SYSTEM_USER, SCHEMA_NAME(),
 * {fn CONVERT(value, SQL_type)}, ISO 8601 date-time strings and the DATETIMEOFFSET type.
 * Everything else goes to H2 as written.
 *
 * <p>The same runner runs the SQL of an RPC (sp_executesql, sp_prepexec...) and the body of a
 * procedure: then its statements end with DONEINPROC, and its parameters and local variables are
 * bound to H2 as {@code ?} wherever a statement names them.
 */
final class BatchRunner {
    /** A parameter or local variable: its T-SQL type and its value. */
    static final class Variable {
        final String type;
        Object value;

        Variable(String type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    // DONE current-command values: the driver keeps the row count of SELECT (193) apart from update counts.
    static final int SELECT = 193, INSERT = 195, DELETE = 196, UPDATE = 197, CREATE = 198, DROP = 199,
            ALTER = 216, TRUNCATE = 222, EXECUTE = 224;
    private static final Set<String> COUNTED = Set.of("INSERT", "UPDATE", "DELETE", "MERGE");
    // Statements that open a transaction under SET IMPLICIT_TRANSACTIONS ON (SELECT only with FROM).
    private static final Set<String> TRANSACTIONAL = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE", "CREATE",
            "ALTER", "DROP", "TRUNCATE", "GRANT", "REVOKE", "DENY");
    private static final Set<String> SWITCHES = Set.of("NOCOUNT", "IMPLICIT_TRANSACTIONS", "FMTONLY", "ANSI_NULLS",
            "ANSI_PADDING", "ANSI_WARNINGS", "ANSI_NULL_DFLT_ON", "ANSI_NULL_DFLT_OFF", "ANSI_DEFAULTS", "QUOTED_IDENTIFIER",
            "ARITHABORT", "ARITHIGNORE", "CONCAT_NULL_YIELDS_NULL", "NUMERIC_ROUNDABORT", "XACT_ABORT",
            "CURSOR_CLOSE_ON_COMMIT", "NOEXEC", "PARSEONLY", "FORCEPLAN", "SHOWPLAN_ALL", "SHOWPLAN_TEXT", "SHOWPLAN_XML",
            "STATISTICS IO", "STATISTICS TIME", "STATISTICS XML", "STATISTICS PROFILE", "REMOTE_PROC_TRANSACTIONS",
            "NO_BROWSETABLE");
    private static final Set<String> VALUED = Set.of("LANGUAGE", "DATEFORMAT", "DATEFIRST", "DEADLOCK_PRIORITY",
            "CONTEXT_INFO", "QUERY_GOVERNOR_COST_LIMIT", "IDENTITY_INSERT");
    private static final Pattern ISO_DATETIME = Pattern.compile("'\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?'");
    // Words that end a select list.
    private static final Set<String> LIST_END = Set.of("FROM", "WHERE", "GROUP", "HAVING", "ORDER", "UNION", "EXCEPT",
            "INTERSECT", "INTO", "FOR", "OPTION");

    final Session session;
    final TokenWriter out;
    /** Parameters and locals by name (@ included, any case). */
    final Map<String, Variable> variables;
    /** DONE for a language batch, DONEINPROC inside an RPC or a procedure. */
    final int doneToken;
    /** The RPC option fNoMetaData: results go with an empty COLMETADATA (0xFFFF). */
    final boolean noMetadata;
    /** The status a RETURN gave, null until one ran. */
    Integer returned;
    // The values of the ? that translate() wrote for variables, in order.
    private final List<Object> bound = new ArrayList<>();
    private String sql;
    private boolean stopped;
    // The select list's CAST(... AS type) items of the statement h2() runs, by column (null for the other items).
    private List<Cast> casts = List.of();

    /** A select item CAST(operand AS type[(size)]): the type, its size, whether the operand is a literal, the CAST it casts. */
    private record Cast(String type, String size, boolean literal, Cast operand) { }

    BatchRunner(Session session, TokenWriter out) {
        this(session, out, variables(), TokenWriter.DONE, false);
    }

    BatchRunner(Session session, TokenWriter out, Map<String, Variable> variables, int doneToken, boolean noMetadata) {
        this.session = session;
        this.out = out;
        this.variables = variables;
        this.doneToken = doneToken;
        this.noMetadata = noMetadata;
    }

    /** An empty set of variables, named without regard to case as T-SQL names them. */
    static Map<String, Variable> variables() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /** The variables a declaration list (sp_executesql's @params form) declares, without values. */
    static Map<String, Variable> variables(String declarations) throws ServerError {
        Map<String, Variable> variables = variables();
        if (declarations != null) {
            for (Procedures.Param p : Procedures.params(declarations, TSql.lex(declarations))) {
                variables.put(p.name(), new Variable(p.type(), null));
            }
        }
        return variables;
    }

    void run(String batch) throws IOException {
        sql = batch;
        try {
            run(TSql.parse(batch));
        } catch (ServerError e) {
            report(e, 1, 0); // the batch does not parse: nothing in it runs
        }
    }

    private void run(List<TSql.Node> nodes) throws IOException {
        for (TSql.Node node : nodes) {
            if (stopped || session.attention.get()) {
                return;
            }
            if (node instanceof TSql.Block) {
                run(((TSql.Block) node).body());
            } else if (node instanceof TSql.If) {
                TSql.If branch = (TSql.If) node;
                Boolean truth = condition(branch.condition());
                TSql.Node next = truth == null ? null : truth ? branch.then() : branch.otherwise();
                if (next != null) {
                    run(List.of(next));
                }
            } else {
                statement((TSql.Statement) node);
            }
        }
    }

    private Boolean condition(TSql.Statement condition) throws IOException {
        bound.clear();
        try {
            return ((Number) scalar("CASE WHEN " + translate(condition.tokens()) + " THEN 1 ELSE 0 END")).intValue() == 1;
        } catch (SQLException e) {
            failed(condition, e);
            return null;
        }
    }

    private void statement(TSql.Statement st) throws IOException {
        bound.clear();
        try {
            switch (st.kind()) {
                case "SET" -> set(st);
                case "DECLARE" -> declare(st);
                case "RETURN" -> {
                    returned = st.tokens().size() > 1
                            ? ((Number) scalar("CAST(" + translate(st.tokens().subList(1, st.tokens().size())) + " AS INT)")).intValue() : 0;
                    stopped = true;
                }
                case "USE" -> {
                    session.useDatabase(TSql.unquote(token(st, 1)), out, st.line());
                    done(0, 0, 0);
                }
                case "BEGIN", "COMMIT", "ROLLBACK", "SAVE" -> transaction(st);
                case "PRINT" -> {
                    Object text = scalar(translate(st.tokens().subList(1, st.tokens().size())));
                    out.message(false, 0, 1, 0, String.valueOf(text), session.server.name, "", st.line());
                    done(0, 0, 0);
                }
                case "EXEC", "EXECUTE" -> {
                    if (token(st, 1).is("AS")) {
                        executeAs(st);
                    } else {
                        exec(st);
                    }
                }
                case "REVERT" -> {
                    session.executeAs.pollLast(); // outside an EXECUTE AS there is nothing to revert
                    done(0, 0, 0);
                }
                case "WAITFOR" -> waitFor(st);
                case "INSERT" -> {
                    if (token(st, 1).is("BULK")) {
                        session.bulkLoad = BulkLoad.declare(this, st.tokens(), sql); // the rows come in the next message
                        done(0, 0, 0);
                    } else {
                        h2(st);
                    }
                }
                case "CREATE", "ALTER", "DROP" -> {
                    String encrypted;
                    if (st.kind().equals("CREATE") && token(st, 1).is("DATABASE")) {
                        session.server.createDatabase(TSql.unquote(token(st, 2)));
                        done(0, CREATE, 0);
                    } else if (ColumnEncryption.declareKey(this, st.tokens())) {
                        done(0, CREATE, 0);
                    } else if ((encrypted = ColumnEncryption.table(this, st.tokens(), sql)) != null) {
                        String batch = sql;
                        sql = encrypted; // the CREATE TABLE with its encrypted columns as H2 takes it
                        try {
                            h2((TSql.Statement) TSql.parse(encrypted).get(0));
                        } finally {
                            sql = batch;
                        }
                    } else if (!Procedures.define(this, st.tokens(), sql)) {
                        h2(st);
                    } else {
                        done(0, command(st.kind()), 0);
                    }
                }
                case "SELECT" -> {
                    if (st.tokens().size() > 2 && variables.containsKey(token(st, 1).text()) && token(st, 2).isSymbol("=")) {
                        assign(st);
                    } else {
                        h2(st);
                    }
                }
                default -> h2(st);
            }
            session.lastError = 0;
        } catch (SQLException e) {
            failed(st, e);
        }
    }

    /** WAITFOR DELAY 'hh:mm[:ss[.fff]]': waits that long, or until an attention stops the batch. */
    private void waitFor(TSql.Statement st) throws SQLException, IOException {
        if (!token(st, 1).is("DELAY")) {
            throw new ServerError(102, 15, "Incorrect syntax near '" + token(st, 1).text() + "': only WAITFOR DELAY is served here.");
        }
        String delay = String.valueOf(scalar(translate(st.tokens().subList(2, st.tokens().size()))));
        long end;
        try {
            end = System.currentTimeMillis() + java.time.LocalTime.parse(delay.trim()).toNanoOfDay() / 1_000_000;
        } catch (java.time.format.DateTimeParseException e) {
            throw new ServerError(148, 15, "Incorrect time syntax in time string '" + delay + "' used with WAITFOR.");
        }
        while (!session.attention.get() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(Math.min(10, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (!session.attention.get()) {
            done(0, 0, 0);
        }
    }

    /** A statement for H2: its result or count, with the DONE the driver reads for it. */
    private void h2(TSql.Statement st) throws SQLException, IOException {
        String kind = st.kind();
        if (session.tx.implicit && session.tx.count == 0 && TRANSACTIONAL.contains(kind)
                && (!kind.equals("SELECT") || st.tokens().stream().anyMatch(t -> t.is("FROM")))) {
            session.tx.begin(out, null);
        }
        // After the implicit BEGIN, which @@TRANCOUNT sees.
        String h2Sql = kind.equals("INSERT") ? insertOutput(st.tokens()) : translate(st.tokens());
        int counted = session.noCount ? 0 : TokenWriter.DONE_COUNT;
        casts = kind.equals("SELECT") ? casts(st.tokens()) : List.of();
        if (session.fmtOnly) {
            // SET FMTONLY ON: a query answers its column metadata only, nothing runs.
            if (kind.equals("SELECT")) {
                try (PreparedStatement ps = prepare(h2Sql)) {
                    ResultSetMetaData md = ps.getMetaData();
                    if (md != null) {
                        out.columns(columns(md));
                    }
                }
            }
            done(0, command(kind), 0);
            return;
        }
        try (PreparedStatement s = prepare(h2Sql)) {
            session.running = s;
            if (session.attention.get()) {
                return;
            }
            if (session.rowCount > 0) {
                s.setMaxRows(session.rowCount);
            }
            boolean result = s.execute();
            for (SQLWarning w = s.getWarnings(); w != null; w = w.getNextWarning()) {
                ServerError info = ServerError.from(w);
                out.message(false, info.number, 1, 10, info.getMessage(), session.server.name, "", st.line());
            }
            if (result) {
                try (ResultSet rs = s.getResultSet()) {
                    done(counted, COUNTED.contains(kind) ? command(kind) : SELECT, send(rs)); // INSERT ... OUTPUT counts inserts
                }
            } else if (COUNTED.contains(kind)) {
                done(counted, command(kind), s.getUpdateCount());
            } else {
                done(0, command(kind), 0);
            }
        } finally {
            session.running = null;
            casts = List.of();
        }
    }

    /** The items of a SELECT's list as casts(): a Cast where the item is a CAST (with or without an alias), else null. */
    private static List<Cast> casts(List<TSql.Token> tokens) {
        List<Cast> casts = new ArrayList<>();
        int k = at(tokens, 1, "DISTINCT") || at(tokens, 1, "ALL") ? 2 : 1;
        k += at(tokens, k, "TOP", "(") ? 4 : at(tokens, k, "TOP") ? 2 : 0;
        for (int from = k, depth = 0; k <= tokens.size(); k++) {
            TSql.Token t = k < tokens.size() ? tokens.get(k) : null;
            if (t == null || depth == 0 && (t.isSymbol(",") || t.kind() == TSql.WORD && LIST_END.contains(t.upper()))) {
                casts.add(cast(tokens.subList(from, k)));
                if (t == null || !t.isSymbol(",")) {
                    break;
                }
                from = k + 1;
            }
            depth += t == null ? 0 : t.isSymbol("(") ? 1 : t.isSymbol(")") ? -1 : 0;
        }
        return casts;
    }

    private static Cast cast(List<TSql.Token> item) {
        if (!at(item, 0, "CAST", "(")) {
            return null;
        }
        int close = -1, as = -1;
        for (int k = 1, depth = 0; k < item.size() && close < 0; k++) {
            TSql.Token t = item.get(k);
            depth += t.isSymbol("(") ? 1 : t.isSymbol(")") ? -1 : 0;
            close = depth == 0 ? k : -1;
            as = depth == 1 && t.is("AS") ? k : as;
        }
        // The CAST ends the item, or an alias follows it.
        if (as < 0 || close < 0 || item.size() - close - 1 > (at(item, close + 1, "AS") ? 2 : 1)) {
            return null;
        }
        List<TSql.Token> operand = item.subList(2, as);
        boolean literal = !operand.isEmpty() && operand.stream().allMatch(t -> t.kind() == TSql.NUMBER
                || t.kind() == TSql.STRING || t.isSymbol("-") || t.isSymbol("+"));
        return new Cast(item.get(as + 1).text(), at(item, as + 2, "(") ? item.get(as + 3).text() : null, literal, cast(operand));
    }

    // The column a Cast declares (a sql_variant's values go as its operand does), or null: as H2 describes it.
    private static TdsColumn declared(TdsColumn h2, Cast cast, boolean notNull) {
        TdsColumn operand = cast.operand() == null || !cast.type().equalsIgnoreCase("SQL_VARIANT") ? null
                : declared(h2, cast.operand(), cast.operand().literal() || notNull);
        return TdsColumn.declared(operand != null ? operand : h2, cast.type(), cast.size(), notNull);
    }

    /**
     * INSERT ... OUTPUT inserted.col, ... VALUES/SELECT/DEFAULT VALUES as H2 has it:
     * SELECT col, ... FROM FINAL TABLE (INSERT ... VALUES ...). Without OUTPUT, the INSERT as it is.
     */
    private String insertOutput(List<TSql.Token> tokens) throws ServerError {
        int output = -1, end = -1, depth = 0;
        for (int k = 0; k < tokens.size() && end < 0; k++) {
            TSql.Token t = tokens.get(k);
            depth += t.isSymbol("(") ? 1 : t.isSymbol(")") ? -1 : 0;
            if (depth == 0 && output < 0 && t.is("OUTPUT")) {
                output = k;
            } else if (depth == 0 && output >= 0 && (t.is("VALUES") || t.is("SELECT") || t.is("DEFAULT") || t.is("INTO"))) {
                end = k;
            }
        }
        if (output < 0) {
            return translate(tokens);
        }
        if (end < 0 || tokens.get(end).is("INTO")) {
            throw new ServerError(102, 15, "Incorrect syntax near 'OUTPUT': the stand-in takes OUTPUT inserted.col, ... only.");
        }
        StringBuilder h2 = new StringBuilder("SELECT ");
        for (int k = output + 1; k < end; k++) {
            int from = k;
            while (k < end && !tokens.get(k).isSymbol(",")) {
                k++;
            }
            boolean inserted = tokens.get(from).is("INSERTED") && from + 1 < k && tokens.get(from + 1).isSymbol(".");
            h2.append(from > output + 1 ? ", " : "").append(translate(tokens.subList(inserted ? from + 2 : from, k)));
        }
        return h2.append(" FROM FINAL TABLE (").append(translate(tokens.subList(0, output))).append(' ')
                .append(translate(tokens.subList(end, tokens.size()))).append(')').toString();
    }

    /** The statements of a batch in the order they stand, inside IF/ELSE and BEGIN...END too. */
    List<TSql.Statement> statements(String batch) throws ServerError {
        sql = batch;
        List<TSql.Statement> statements = new ArrayList<>();
        flatten(TSql.parse(batch), statements);
        return statements;
    }

    private static void flatten(List<? extends TSql.Node> nodes, List<TSql.Statement> into) {
        for (TSql.Node node : nodes) {
            if (node instanceof TSql.Block) {
                flatten(((TSql.Block) node).body(), into);
            } else if (node instanceof TSql.If) {
                TSql.If branch = (TSql.If) node;
                into.add(branch.condition());
                flatten(branch.otherwise() == null ? List.of(branch.then()) : List.of(branch.then(), branch.otherwise()), into);
            } else {
                into.add((TSql.Statement) node);
            }
        }
    }

    /** A statement of the batch last given to statements() as H2 runs it; bound() then holds its variables' values. */
    String h2Sql(TSql.Statement st) throws ServerError {
        bound.clear();
        return st.kind().equals("INSERT") ? insertOutput(st.tokens()) : translate(st.tokens());
    }

    List<Object> bound() {
        return bound;
    }

    /** H2's statement for SQL from translate(), with the values of the variables it named bound to its ?. */
    PreparedStatement prepare(String h2Sql) throws SQLException {
        return prepare(h2Sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    PreparedStatement prepare(String h2Sql, int type, int concurrency) throws SQLException {
        PreparedStatement ps = session.h2.prepareStatement(h2Sql, type, concurrency);
        try {
            for (int k = 0; k < bound.size(); k++) {
                ps.setObject(k + 1, bound.get(k));
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    /** A result and its DONE with the row count. */
    void result(ResultSet rs) throws SQLException, IOException {
        done(session.noCount ? 0 : TokenWriter.DONE_COUNT, SELECT, send(rs));
    }

    /** COLMETADATA and one ROW/NBCROW per row, until the rows end or an attention comes. */
    long send(ResultSet rs) throws SQLException, IOException {
        TdsColumn[] columns = columns(rs.getMetaData());
        out.columns(columns, noMetadata);
        Object[] values = new Object[columns.length];
        boolean nbc = session.tdsVersion >= Login.TDS_7_3A;
        long rows = 0;
        while (!session.attention.get() && rs.next()) {
            for (int k = 0; k < columns.length; k++) {
                values[k] = columns[k].fetch(rs, k + 1, session.textSize);
            }
            out.row(columns, values, nbc);
            rows++;
        }
        return rows;
    }

    TdsColumn[] columns(ResultSetMetaData md) throws SQLException {
        TdsColumn[] columns = new TdsColumn[md.getColumnCount()];
        for (int k = 0; k < columns.length; k++) {
            columns[k] = TdsColumn.of(md, k + 1, session.tdsVersion >= Login.TDS_7_3A);
            Cast cast = k < casts.size() ? casts.get(k) : null;
            TdsColumn declared = cast == null ? null
                    : declared(columns[k], cast, cast.literal() || md.isNullable(k + 1) == ResultSetMetaData.columnNoNulls);
            columns[k] = declared != null ? declared : columns[k];
            columns[k].encrypted = session.columnEncryption ? ColumnEncryption.of(this, md, k + 1, columns[k]) : null;
        }
        return columns;
    }

    private void set(TSql.Statement st) throws SQLException, IOException {
        TSql.Token option = token(st, 1);
        if (variables.containsKey(option.text())) {
            // SET @variable = expression, converted to the variable's type as T-SQL converts it.
            if (!token(st, 2).isSymbol("=") || st.tokens().size() < 4) {
                throw new ServerError(102, 15, "Incorrect syntax near '" + token(st, 2).text() + "'.");
            }
            Variable v = variables.get(option.text());
            v.value = scalar(h2Cast("(" + translate(st.tokens().subList(3, st.tokens().size())) + ")", v.type));
            done(0, 0, 0);
            return;
        }
        if (option.text().startsWith("@")) {
            h2(st); // SET @variable = ... of a batch: H2 has session variables of its own
            return;
        }
        String name = option.upper();
        List<TSql.Token> rest = st.tokens().subList(2, st.tokens().size());
        switch (name) {
            case "ROWCOUNT" -> session.rowCount = (int) Math.max(0, number(rest));
            case "TEXTSIZE" -> {
                long size = number(rest);
                session.textSize = size < 0 ? Integer.MAX_VALUE : size == 0 ? 4096 : (int) Math.min(size, Integer.MAX_VALUE);
            }
            case "LOCK_TIMEOUT" -> {
                session.lockTimeout = number(rest);
                try (java.sql.Statement s = session.h2.createStatement()) {
                    s.execute("SET LOCK_TIMEOUT " + (session.lockTimeout < 0 ? Integer.MAX_VALUE : session.lockTimeout));
                }
            }
            case "TRANSACTION" -> {
                String level = words(st.tokens().subList(Math.min(4, st.tokens().size()), st.tokens().size()));
                if (!token(st, 2).is("ISOLATION") || !token(st, 3).is("LEVEL") || !Transactions.ISOLATION.contains(level)) {
                    throw new ServerError(102, 15, "Incorrect syntax near '" + level + "'.");
                }
                session.tx.isolation(level);
            }
            default -> {
                if (VALUED.contains(name)) {
                    session.options.put(name, words(rest));
                } else {
                    switches(st);
                }
            }
        }
        done(0, 0, 0);
    }

    // SET option[, option...] ON|OFF
    private void switches(TSql.Statement st) throws SQLException {
        List<TSql.Token> tokens = st.tokens();
        TSql.Token last = tokens.get(tokens.size() - 1);
        if (tokens.size() < 3 || !last.is("ON") && !last.is("OFF")) {
            throw new ServerError(102, 15, "Incorrect syntax near '" + last.text() + "'.");
        }
        List<String> names = new ArrayList<>();
        for (int k = 1; k < tokens.size() - 1; k++) {
            if (!tokens.get(k).isSymbol(",")) {
                boolean statistics = tokens.get(k).is("STATISTICS") && k + 2 < tokens.size();
                names.add(statistics ? "STATISTICS " + tokens.get(++k).upper() : tokens.get(k).upper());
            }
        }
        for (String name : names) {
            if (!SWITCHES.contains(name)) {
                throw new ServerError(195, 15, "'" + name + "' is not a recognized SET option.");
            }
        }
        boolean on = last.is("ON");
        for (String name : names) {
            session.options.put(name, on ? "ON" : "OFF");
            switch (name) {
                case "NOCOUNT" -> session.noCount = on;
                case "FMTONLY" -> session.fmtOnly = on;
                case "IMPLICIT_TRANSACTIONS" -> session.tx.implicit(on);
                default -> { } // recorded only
            }
        }
    }

    // EXECUTE AS LOGIN = 'name': the session runs as a login the server knows until REVERT.
    private void executeAs(TSql.Statement st) throws SQLException, IOException {
        if (!token(st, 2).is("LOGIN") || !token(st, 3).isSymbol("=") || token(st, 4).kind() != TSql.STRING) {
            throw new ServerError(102, 15, "Incorrect syntax near '" + token(st, 2).text() + "': the stand-in takes EXECUTE AS LOGIN = 'name' only.");
        }
        String login = TSql.unquote(token(st, 4));
        if (!session.server.logins.containsKey(login.toLowerCase(java.util.Locale.ROOT))) {
            throw new ServerError(15406, 16, "Cannot execute as the server principal because the principal \"" + login
                    + "\" does not exist, this type of principal cannot be impersonated, or you do not have permission.");
        }
        session.executeAs.addLast(login);
        done(0, 0, 0);
    }

    // BEGIN TRAN[SACTION] [name], COMMIT [TRAN|WORK] [name], ROLLBACK [TRAN|WORK] [name], SAVE TRAN name
    private void transaction(TSql.Statement st) throws SQLException, IOException {
        if (st.kind().equals("BEGIN") && token(st, 1).is("DISTRIBUTED")) {
            throw new ServerError(8501, 16, "MSDTC on server '" + session.server.name + "' is unavailable.");
        }
        int k = 1;
        TSql.Token word = st.token(k);
        if (word != null && (word.is("TRAN") || word.is("TRANSACTION") || word.is("WORK"))) {
            k++;
        }
        String name = st.token(k) == null ? null : TSql.unquote(st.token(k));
        switch (st.kind()) {
            case "BEGIN" -> session.tx.begin(out, name);
            case "COMMIT" -> session.tx.commit(out, false);
            case "ROLLBACK" -> session.tx.rollback(out, name);
            default -> {
                if (k == 1 || name == null) {
                    throw new ServerError(102, 15, "Incorrect syntax near 'SAVE'.");
                }
                session.tx.save(name);
            }
        }
        done(0, 0, 0);
    }

    /**
     * The statement's text for H2, with what only SQL Server knows filled in from the session:
     * {@code @@NAME}, {@code DB_NAME()}, {@code APP_NAME()}, {@code HOST_NAME()}, {@code SERVERPROPERTY('p')}, {@code DATABASEPROPERTYEX(db, 'p')},
     * {@code SYSTEM_USER} (the login), {@code SCHEMA_NAME()}, {@code DATETIMEOFFSET[(n)]} as {@code TIMESTAMP(n) WITH TIME ZONE},
     * {@code DATETIME2} as {@code DATETIME2(7)}, and the types {@code TEXT}/{@code NTEXT} a table or variable declares
     * as CLOBs (image is H2's BLOB already). The other JDBC escapes ({fn ...}, {d ...}) H2 reads itself.
     */
    private String translate(List<TSql.Token> tokens) throws ServerError {
        StringBuilder h2 = new StringBuilder();
        int at = tokens.isEmpty() ? 0 : tokens.get(0).start();
        for (int k = 0; k < tokens.size(); k++) {
            TSql.Token t = tokens.get(k);
            h2.append(sql, at, t.start());
            String word = t.kind() == TSql.WORD ? t.upper() : "";
            int used = 1;
            if (variables.containsKey(t.text())) {
                // A variable as a typed ?: a result column it makes has the variable's type (an untyped one: H2 infers it).
                Variable v = variables.get(t.text());
                h2.append(v.type == null ? "?" : h2Cast("?", v.type));
                bound.add(v.value);
            } else if (word.equals("SYSNAME")) {
                h2.append("NVARCHAR(128)");
            } else if (word.startsWith("@@")) {
                String value = session.globalVariable(word);
                if (value == null) {
                    throw new ServerError(137, 15, "Must declare the scalar variable \"" + t.text() + "\".");
                }
                h2.append(value);
            } else if ((word.equals("SUSER_SNAME") || word.equals("SUSER_NAME")) && at(tokens, k + 1, "(", ")")) {
                h2.append(SqlServerStandIn.literal(session.currentLogin()));
                used = 3;
            } else if (word.equals("DB_NAME") && at(tokens, k + 1, "(", ")")) {
                h2.append(SqlServerStandIn.literal(session.database));
                used = 3;
            } else if ((word.equals("APP_NAME") || word.equals("HOST_NAME")) && at(tokens, k + 1, "(", ")")) {
                h2.append(SqlServerStandIn.literal(word.equals("APP_NAME") ? session.appName : session.hostName));
                used = 3;
            } else if (word.equals("SERVERPROPERTY") && at(tokens, k + 1, "(", TSql.STRING, ")")) {
                h2.append(SqlServerStandIn.literal(session.server.serverProperty(TSql.unquote(tokens.get(k + 2)))));
                used = 4;
            } else if (word.equals("DATABASEPROPERTYEX") && at(tokens, k + 1, "(", "DB_NAME", "(", ")", ",", TSql.STRING, ")")) {
                h2.append(SqlServerStandIn.literal(session.server.databaseProperty(session.database, TSql.unquote(tokens.get(k + 6)))));
                used = 8;
            } else if (word.equals("DATABASEPROPERTYEX") && at(tokens, k + 1, "(", TSql.STRING, ",", TSql.STRING, ")")) {
                h2.append(SqlServerStandIn.literal(session.server.databaseProperty(TSql.unquote(tokens.get(k + 2)),
                        TSql.unquote(tokens.get(k + 4)))));
                used = 6;
            } else if ((word.equals("TEXT") || word.equals("NTEXT")) && declaresType(tokens, k)) {
                // H2 reads both as varchar: as CLOBs they go out as text and ntext, ntext told by its length
                h2.append(word.equals("TEXT") ? "CLOB" : "CLOB(" + TdsColumn.NTEXT_CHARS + ")");
            } else if (word.equals("SYSTEM_USER")) {
                h2.append(SqlServerStandIn.literal(session.currentLogin())); // the login, as impersonated
            } else if (word.equals("SCHEMA_NAME") && at(tokens, k + 1, "(", ")")) {
                h2.append("CURRENT_SCHEMA"); // the default schema
                used = 3;
            } else if (t.kind() == TSql.STRING && ISO_DATETIME.matcher(t.text()).matches()) {
                // SQL Server converts 'yyyy-mm-ddThh:mm:ss[.f]' to any date or time type; H2 only from a timestamp.
                h2.append("TIMESTAMP '").append(t.text(), 1, 11).append(' ').append(t.text(), 12, t.text().length());
            } else if (t.isSymbol("{") && at(tokens, k + 1, "fn", "CONVERT", "(")) {
                used = convert(tokens, k, h2);
            } else if (word.equals("CAST") && at(tokens, k + 1, "(") && (used = sqlVariant(tokens, k)) > 1) {
                // CAST(x AS sql_variant): x as it is; its column goes as a sql_variant holding x's type (casts()).
                h2.append('(').append(translate(tokens.subList(k + 2, k + used - 3))).append(')');
            } else if (word.equals("TINYINT") && k > 0 && tokens.get(k - 1).is("AS")) {
                h2.append("SMALLINT"); // CAST(... AS tinyint): 0 to 255, where H2's TINYINT is signed
            } else if (word.equals("DATETIME2") && !at(tokens, k + 1, "(")) {
                h2.append("DATETIME2(7)"); // SQL Server's default scale; H2's is 6
            } else if (word.equals("DATETIMEOFFSET")) {
                boolean scaled = at(tokens, k + 1, "(", TSql.NUMBER, ")");
                h2.append("TIMESTAMP(").append(scaled ? tokens.get(k + 2).text() : "7").append(") WITH TIME ZONE");
                used = scaled ? 4 : 1;
            } else {
                h2.append(t.text());
            }
            k += used - 1;
            at = tokens.get(k).end();
        }
        return h2.toString();
    }

    // Whether token k names a type: after a column or variable in CREATE/ALTER/DECLARE (a select list's CAST: casts()).
    private static boolean declaresType(List<TSql.Token> tokens, int k) {
        TSql.Token before = k > 0 ? tokens.get(k - 1) : null;
        return before != null && (before.kind() == TSql.WORD || before.kind() == TSql.QUOTED)
                && (tokens.get(0).is("CREATE") || tokens.get(0).is("ALTER") || tokens.get(0).is("DECLARE"));
    }

    // {fn CONVERT(value, SQL_type)} at k as CAST(value AS type) (H2's CONVERT takes the type first); the tokens it used.
    private int convert(List<TSql.Token> tokens, int k, StringBuilder h2) throws ServerError {
        int comma = -1, depth = 0, close = k + 4;
        for (; close < tokens.size() && !(depth == 0 && tokens.get(close).isSymbol(")")); close++) {
            TSql.Token t = tokens.get(close);
            depth += t.isSymbol("(") ? 1 : t.isSymbol(")") ? -1 : 0;
            comma = depth == 0 && t.isSymbol(",") ? close : comma;
        }
        if (comma < 0 || close != comma + 2 || !at(tokens, close, ")", "}")) {
            throw new ServerError(102, 15, "Incorrect syntax near 'CONVERT'.");
        }
        String type = tokens.get(comma + 1).upper().replaceFirst("^SQL_(TYPE_)?", "");
        type = switch (type) {
            case "INTEGER" -> "INT";
            case "DOUBLE" -> "FLOAT";
            case "TIMESTAMP" -> "DATETIME";
            case "WCHAR" -> "NCHAR";
            case "WVARCHAR" -> "NVARCHAR";
            case "LONGVARCHAR" -> "VARCHAR(MAX)";
            case "WLONGVARCHAR" -> "NVARCHAR(MAX)";
            case "LONGVARBINARY" -> "VARBINARY(MAX)";
            case "GUID" -> "UNIQUEIDENTIFIER";
            default -> type;
        };
        h2.append("CAST(").append(translate(tokens.subList(k + 4, comma))).append(" AS ").append(type).append(')');
        return close + 2 - k;
    }

    // The number of tokens of a CAST(... AS sql_variant) at k, 1 for another CAST.
    private static int sqlVariant(List<TSql.Token> tokens, int k) {
        for (int e = k + 1, depth = 0; e < tokens.size(); e++) {
            depth += tokens.get(e).isSymbol("(") ? 1 : tokens.get(e).isSymbol(")") ? -1 : 0;
            if (depth == 0) {
                return at(tokens, e - 2, "AS", "SQL_VARIANT") ? e - k + 1 : 1;
            }
        }
        return 1;
    }

    // Whether the tokens from k match the pattern: Integer = token kind, String = that symbol or word.
    private static boolean at(List<TSql.Token> tokens, int k, Object... pattern) {
        for (int p = 0; p < pattern.length; p++, k++) {
            if (k >= tokens.size()) {
                return false;
            }
            TSql.Token t = tokens.get(k);
            boolean match = pattern[p] instanceof Integer ? t.kind() == (Integer) pattern[p]
                    : t.isSymbol((String) pattern[p]) || t.is((String) pattern[p]);
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private Object scalar(String expression) throws SQLException {
        try (PreparedStatement s = prepare("SELECT " + expression); ResultSet rs = s.executeQuery()) {
            rs.next();
            return rs.getObject(1);
        }
    }

    /** A value converted to a T-SQL type (CAST on H2), as a parameter or variable of that type holds it. */
    Object cast(Object value, String type) throws SQLException {
        try (PreparedStatement s = session.h2.prepareStatement("SELECT " + h2Cast("?", type))) {
            s.setObject(1, value);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                return rs.getObject(1);
            }
        }
    }

    /** The value of a T-SQL expression without variables (a parameter's default). */
    Object evaluate(String expression) throws SQLException {
        bound.clear();
        String saved = sql;
        try {
            sql = expression;
            return scalar(translate(TSql.lex(expression)));
        } finally {
            sql = saved;
        }
    }

    /** A value of a T-SQL type as it goes in a RETURNVALUE: its column (type info) and its value ready to write. */
    Object[] typed(String type, Object value) throws SQLException {
        try (PreparedStatement s = session.h2.prepareStatement("SELECT " + h2Cast("?", type))) {
            s.setObject(1, value);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                TdsColumn column = TdsColumn.of(rs.getMetaData(), 1, session.tdsVersion >= Login.TDS_7_3A);
                column = isVariant(type) ? TdsColumn.declared(column, type.trim(), null, false) : column;
                return new Object[] {column, column.fetch(rs, 1, session.textSize)};
            }
        }
    }

    /** An expression converted to a T-SQL type on H2; a sql_variant keeps the value's own type. */
    static String h2Cast(String expression, String type) {
        return isVariant(type) ? "(" + expression + ")" : "CAST(" + expression + " AS " + h2Type(type) + ")";
    }

    private static boolean isVariant(String type) {
        return type.trim().equalsIgnoreCase("SQL_VARIANT");
    }

    /** A T-SQL type name as H2 has it. */
    static String h2Type(String type) {
        String t = type.trim().toUpperCase(java.util.Locale.ROOT);
        if (t.equals("SYSNAME")) {
            return "NVARCHAR(128)";
        } else if (t.equals("XML")) {
            return "NVARCHAR(MAX)";
        } else if (t.equals("DATETIME2")) {
            return "DATETIME2(7)";
        } else if (t.startsWith("DATETIMEOFFSET")) {
            String scale = t.replaceAll("[^0-9]", "");
            return "TIMESTAMP(" + (scale.isEmpty() ? "7" : scale) + ") WITH TIME ZONE";
        }
        return type;
    }

    // SELECT @v = expression, ... [FROM ...]: each variable takes its expression's value in the last row (kept if no row).
    private void assign(TSql.Statement st) throws SQLException, IOException {
        List<TSql.Token> tokens = st.tokens();
        List<String> targets = new ArrayList<>();
        StringBuilder h2 = new StringBuilder("SELECT ");
        int k = 1, depth = 0;
        while (k < tokens.size()) {
            if (!variables.containsKey(tokens.get(k).text()) || k + 2 >= tokens.size() || !tokens.get(k + 1).isSymbol("=")) {
                throw new ServerError(141, 15, "A SELECT statement that assigns a value to a variable must not be combined "
                        + "with data-retrieval operations.");
            }
            targets.add(tokens.get(k).text());
            int from = k += 2;
            for (; k < tokens.size(); k++) {
                TSql.Token t = tokens.get(k);
                depth += t.isSymbol("(") ? 1 : t.isSymbol(")") ? -1 : 0;
                if (depth == 0 && (t.isSymbol(",") || t.kind() == TSql.WORD && LIST_END.contains(t.upper()))) {
                    break;
                }
            }
            h2.append(targets.size() > 1 ? ", " : "").append(translate(tokens.subList(from, k)));
            if (k == tokens.size() || !tokens.get(k).isSymbol(",")) {
                break;
            }
            k++;
        }
        h2.append(' ').append(translate(tokens.subList(k, tokens.size())));
        long rows = 0;
        try (PreparedStatement s = prepare(h2.toString()); ResultSet rs = s.executeQuery()) {
            for (; rs.next(); rows++) {
                for (int i = 0; i < targets.size(); i++) {
                    Variable v = variables.get(targets.get(i));
                    v.value = cast(rs.getObject(i + 1), v.type);
                }
            }
        }
        done(session.noCount ? 0 : TokenWriter.DONE_COUNT, SELECT, rows);
    }

    // DECLARE @name [AS] type [= value], ...: local variables of this batch or procedure.
    private void declare(TSql.Statement st) throws SQLException, IOException {
        List<TSql.Token> tokens = st.tokens();
        for (Procedures.Param p : Procedures.params(sql, tokens.subList(1, tokens.size()))) {
            variables.put(p.name(), new Variable(p.type(), null));
            if (p.defaultValue() != null) {
                Variable v = variables.get(p.name());
                v.value = cast(evaluate(p.defaultValue()), v.type);
            }
        }
        done(0, 0, 0);
    }

    /**
     * EXEC [@status =] procedure [[@name =] value|@variable|DEFAULT [OUTPUT], ...]: the procedure's
     * results and DONEINPROCs, then in a language batch RETURNSTATUS and DONEPROC. Output arguments
     * and the status go back to the variables named.
     */
    private void exec(TSql.Statement st) throws SQLException, IOException {
        Exec call = Exec.parse(st.tokens());
        for (int i = 0; i < call.args().size(); i++) {
            Procedures.Arg a = call.args().get(i);
            List<TSql.Token> value = call.values().get(i);
            TSql.Token first = value.get(0);
            if (value.size() == 1 && first.is("DEFAULT")) {
                a.useDefault = true;
            } else if (value.size() == 1 && (first.kind() == TSql.QUOTED
                    || first.kind() == TSql.WORD && !first.text().startsWith("@") && !first.is("NULL"))) {
                a.value = TSql.unquote(first); // a bare name passes as a string
            } else if (value.size() == 1 && first.text().startsWith("@") && !first.text().startsWith("@@")) {
                Variable v = variables.get(first.text());
                if (v == null) {
                    throw new ServerError(137, 15, "Must declare the scalar variable \"" + first.text() + "\".");
                }
                a.value = v.value;
            } else {
                bound.clear();
                a.value = scalar(translate(value));
            }
        }
        int result = Procedures.call(this, call.name(), call.args());
        for (int i = 0; i < call.args().size(); i++) {
            Variable v = call.args().get(i).output ? variables.get(call.values().get(i).get(0).text()) : null;
            if (v != null) {
                v.value = cast(call.args().get(i).value, v.type);
            }
        }
        if (call.status() != null && variables.containsKey(call.status())) {
            variables.get(call.status()).value = result;
        }
        if (doneToken == TokenWriter.DONE) {
            out.returnStatus(result);
            out.done(TokenWriter.DONEPROC, 0, EXECUTE, 0);
        }
    }

    /** EXEC [@status =] procedure [[@name =] value [OUTPUT], ...]: the procedure, its arguments and their value tokens. */
    record Exec(String status, String name, List<Procedures.Arg> args, List<List<TSql.Token>> values) {
        static Exec parse(List<TSql.Token> tokens) throws ServerError {
            int k = 1;
            String status = null;
            if (tokens.size() > 3 && tokens.get(1).text().startsWith("@") && tokens.get(2).isSymbol("=")) {
                status = tokens.get(1).text();
                k = 3;
            }
            int nameEnd = k;
            while (nameEnd + 1 < tokens.size() && (tokens.get(nameEnd + 1).isSymbol(".") || tokens.get(nameEnd).isSymbol("."))) {
                nameEnd++;
            }
            String name = Procedures.name(tokens.subList(Math.min(k, tokens.size()), Math.min(nameEnd + 1, tokens.size())));
            if (name.isEmpty()) {
                throw new ServerError(102, 15, "Incorrect syntax near '" + tokens.get(tokens.size() - 1).text() + "'.");
            }
            Exec call = new Exec(status, name, new ArrayList<>(), new ArrayList<>());
            for (int at = nameEnd + 1; at < tokens.size(); at++) {
                int from = at;
                while (at < tokens.size() && !tokens.get(at).isSymbol(",")) {
                    at++;
                }
                List<TSql.Token> arg = tokens.subList(from, at);
                Procedures.Arg a = new Procedures.Arg();
                if (arg.size() > 2 && arg.get(0).text().startsWith("@") && arg.get(1).isSymbol("=")) {
                    a.name = arg.get(0).text();
                    arg = arg.subList(2, arg.size());
                }
                TSql.Token last = arg.isEmpty() ? null : arg.get(arg.size() - 1);
                if (last != null && (last.is("OUTPUT") || last.is("OUT"))) {
                    a.output = true;
                    arg = arg.subList(0, arg.size() - 1);
                }
                if (arg.isEmpty()) {
                    throw new ServerError(102, 15, "Incorrect syntax near ','.");
                }
                call.args().add(a);
                call.values().add(arg);
            }
            return call;
        }
    }

    private long number(List<TSql.Token> expression) throws SQLException {
        if (expression.isEmpty()) {
            throw new ServerError(102, 15, "Incorrect syntax: a number is missing.");
        }
        return ((Number) scalar("CAST(" + translate(expression) + " AS BIGINT)")).longValue();
    }

    private static TSql.Token token(TSql.Statement st, int i) throws ServerError {
        TSql.Token t = st.token(i);
        if (t == null) {
            TSql.Token last = st.tokens().get(st.tokens().size() - 1);
            throw new ServerError(102, 15, "Incorrect syntax near '" + last.text() + "'.");
        }
        return t;
    }

    private static String words(List<TSql.Token> tokens) {
        StringBuilder text = new StringBuilder();
        for (TSql.Token t : tokens) {
            text.append(text.length() > 0 ? " " : "").append(t.upper());
        }
        return text.toString();
    }

    private static int command(String kind) {
        return switch (kind) {
            case "SELECT" -> SELECT;
            case "INSERT" -> INSERT;
            case "DELETE" -> DELETE;
            case "UPDATE", "MERGE" -> UPDATE;
            case "CREATE" -> CREATE;
            case "DROP" -> DROP;
            case "ALTER" -> ALTER;
            case "TRUNCATE" -> TRUNCATE;
            default -> 0;
        };
    }

    void done(int status, int command, long count) throws IOException {
        out.done(doneToken, status, command, count);
        session.lastRowCount = count;
    }

    private void failed(TSql.Statement st, SQLException e) throws IOException {
        if (session.attention.get()) {
            stopped = true; // H2 was cancelled by the attention: no error, the acknowledgement follows
            return;
        }
        report(ServerError.from(e), st.line(), command(st.kind()));
    }

    private void report(ServerError e, int line, int command) throws IOException {
        out.message(true, e.number, 1, e.severity, e.getMessage(), session.server.name, "", line);
        out.done(doneToken, TokenWriter.DONE_ERROR, command, 0);
        session.lastError = e.number;
        session.lastRowCount = 0;
        stopped |= e.abortsBatch;
    }
}
