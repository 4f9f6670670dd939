// Stand-in for SQL Server (test support, not part of the driver): stored procedures, the client's and the system's.
package standin.sqlserver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stored procedures by name. A client declares its own in T-SQL:
 * <pre>
 * CREATE [OR ALTER] PROC[EDURE] [schema.]name [(] @p type [= default] [OUT|OUTPUT], ... [)] AS body
 * ALTER PROC[EDURE] ... / DROP PROC[EDURE] [IF EXISTS] name, ...
 * </pre>
 * The server keeps the declaration; a call binds its arguments (by position, then by name, a
 * default where one is missing, each converted to its parameter's type) and runs the body like a
 * batch whose statements end with DONEINPROC and see the parameters as variables: SET @p = ...,
 * DECLARE, SELECT/INSERT/UPDATE/DELETE, IF/ELSE, EXEC, RETURN n (the return status). What an
 * output parameter holds at the end goes back to the caller. The system procedures the driver
 * calls are kept here by name too, with their documented parameters and a Java body.
 */
final class Procedures {
    /** A declared parameter: name (with @), T-SQL type, default (T-SQL text, null when the caller must give it), OUTPUT. */
    record Param(String name, String type, String defaultValue, boolean output) { }

    /** A client's procedure. */
    record Procedure(String name, List<Param> params, String body) { }

    /** One argument of a call: given by position (name null) or by name; after the call, value holds the parameter's value. */
    static final class Arg {
        String name;
        Object value;
        boolean output, useDefault, encrypted;
        /** The parameter it was bound to, and that parameter's name. */
        BatchRunner.Variable variable;
        String paramName;
    }

    interface Body {
        int run(BatchRunner ctx, Map<String, BatchRunner.Variable> args, List<Arg> extra) throws SQLException, IOException;
    }

    /** A system procedure: parameters, whether it takes further arguments of its own (sp_executesql's), and what it does. */
    private record SystemProcedure(List<Param> params, boolean variadic, Body body) { }

    private static final Map<String, SystemProcedure> SYSTEM = new HashMap<>();

    static {
        system("sp_executesql", "@stmt nvarchar(max), @params nvarchar(max) = NULL", true,
                (ctx, a, extra) -> execute(ctx, string(a, "@stmt"), string(a, "@params"), extra));
        system("sp_prepare", "@handle int OUTPUT, @params nvarchar(max), @stmt nvarchar(max), @options int = 0", false,
                (ctx, a, extra) -> prepare(ctx, a));
        system("sp_execute", "@handle int", true, (ctx, a, extra) -> {
            String[] prepared = prepared(ctx, a);
            return execute(ctx, prepared[1], prepared[0], extra);
        });
        system("sp_prepexec", "@handle int OUTPUT, @params nvarchar(max), @stmt nvarchar(max)", true, (ctx, a, extra) -> {
            prepare(ctx, a);
            return execute(ctx, string(a, "@stmt"), string(a, "@params"), extra);
        });
        system("sp_unprepare", "@handle int", false, (ctx, a, extra) -> {
            prepared(ctx, a);
            ctx.session.prepared.remove(integer(a, "@handle"));
            return 0;
        });
        Catalog.register();
        Cursors.register();
        ColumnEncryption.register();
    }

    private Procedures() {
    }

    static void system(String name, String params, boolean variadic, Body body) {
        try {
            SYSTEM.put(name, new SystemProcedure(params(params, TSql.lex(params)), variadic, body));
        } catch (ServerError e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parameters a procedure declares, null when there is no procedure by that name. */
    static List<Param> declared(BatchRunner ctx, String name) throws ServerError {
        String key = name(TSql.lex(name)).toLowerCase(Locale.ROOT);
        SystemProcedure system = SYSTEM.get(key);
        Procedure p = ctx.session.server.procedures.get(key);
        return system != null ? system.params() : p != null ? p.params() : null;
    }

    /** Calls a procedure by name; returns its return status. */
    static int call(BatchRunner ctx, String name, List<Arg> args) throws SQLException, IOException {
        String key = name(TSql.lex(name)).toLowerCase(Locale.ROOT); // [db].[schema].[name];n is name
        SystemProcedure system = SYSTEM.get(key);
        int status;
        if (system != null) {
            List<Arg> extra = system.variadic() ? new ArrayList<>() : null;
            // A procedure's statements end with DONEINPROC, also when a language batch calls it.
            BatchRunner inner = ctx.doneToken == TokenWriter.DONEINPROC ? ctx
                    : new BatchRunner(ctx.session, ctx.out, ctx.variables, TokenWriter.DONEINPROC, ctx.noMetadata);
            status = system.body().run(inner, bind(ctx, key, system.params(), args, extra), extra);
        } else {
            Procedure p = ctx.session.server.procedures.get(key);
            if (p == null) {
                throw new ServerError(2812, 16, "Could not find stored procedure '" + name + "'.");
            }
            BatchRunner body = new BatchRunner(ctx.session, ctx.out, bind(ctx, p.name(), p.params(), args, null),
                    TokenWriter.DONEINPROC, false);
            body.run(p.body());
            status = body.returned == null ? 0 : body.returned;
        }
        for (Arg a : args) {
            if (a.variable != null) {
                a.value = a.variable.value;
            }
        }
        return status;
    }

    /**
     * Binds arguments to parameters as variables. Arguments no parameter takes go to extra when
     * the procedure takes further arguments, else they are an error.
     */
    static Map<String, BatchRunner.Variable> bind(BatchRunner ctx, String proc, List<Param> params, List<Arg> args, List<Arg> extra)
            throws SQLException {
        Map<String, Arg> given = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        int position = 0;
        for (Arg a : args) {
            boolean named = a.name != null && !a.name.isEmpty();
            if (!named && position < params.size()) {
                given.put(params.get(position++).name(), a);
            } else if (named && params.stream().anyMatch(p -> p.name().equalsIgnoreCase(a.name))) {
                given.put(a.name, a);
            } else if (extra != null) {
                extra.add(a);
            } else if (named) {
                throw new ServerError(8145, 16, a.name + " is not a parameter for procedure " + proc + ".");
            } else {
                throw new ServerError(8144, 16, "Procedure or function " + proc + " has too many arguments specified.");
            }
        }
        Map<String, BatchRunner.Variable> variables = BatchRunner.variables();
        for (Param p : params) {
            Arg a = given.get(p.name());
            Object value;
            if (a != null && !a.useDefault) {
                value = a.value;
            } else if (p.defaultValue() != null) {
                value = ctx.evaluate(p.defaultValue());
            } else {
                throw new ServerError(201, 16, "Procedure or function '" + proc + "' expects parameter '" + p.name()
                        + "', which was not supplied.");
            }
            // An encrypted argument keeps its ciphertext: the server never decrypts.
            BatchRunner.Variable v = a != null && a.encrypted ? new BatchRunner.Variable("varbinary(8000)", value)
                    : new BatchRunner.Variable(p.type(), ctx.cast(value, p.type()));
            variables.put(p.name(), v);
            if (a != null) {
                a.variable = v;
                a.paramName = p.name();
            }
        }
        return variables;
    }

    /**
     * Parameter declarations as CREATE PROCEDURE, DECLARE and sp_executesql's @params write them:
     * {@code @name [AS] type [= default] [OUT|OUTPUT|READONLY], ...}.
     */
    static List<Param> params(String sql, List<TSql.Token> tokens) throws ServerError {
        List<Param> params = new ArrayList<>();
        for (int k = 0; k < tokens.size(); k++) {
            int from = k, depth = 0;
            for (; k < tokens.size() && !(depth == 0 && tokens.get(k).isSymbol(",")); k++) {
                depth += tokens.get(k).isSymbol("(") ? 1 : tokens.get(k).isSymbol(")") ? -1 : 0;
            }
            List<TSql.Token> d = tokens.subList(from, k);
            if (d.isEmpty() || !d.get(0).text().startsWith("@")) {
                throw syntax(d.isEmpty() ? tokens.get(Math.max(0, k - 1)) : d.get(0));
            }
            int end = d.size();
            boolean output = false;
            while (end > 1 && (d.get(end - 1).is("OUTPUT") || d.get(end - 1).is("OUT") || d.get(end - 1).is("READONLY"))) {
                output |= !d.get(--end).is("READONLY");
            }
            int type = end > 1 && d.get(1).is("AS") ? 2 : 1, equals = type;
            while (equals < end && !d.get(equals).isSymbol("=")) {
                equals++;
            }
            if (equals == type || equals == end - 1) {
                throw syntax(d.get(Math.min(equals, d.size() - 1)));
            }
            String value = equals == end ? null : sql.substring(d.get(equals + 1).start(), d.get(end - 1).end());
            params.add(new Param(d.get(0).text(), sql.substring(d.get(type).start(), d.get(equals - 1).end()), value, output));
        }
        return params;
    }

    /** The name a [server.][database.][schema.]name stands for: its last part, unquoted. */
    static String name(List<TSql.Token> tokens) {
        for (int k = tokens.size() - 1; k >= 0; k--) {
            TSql.Token t = tokens.get(k);
            if (t.kind() == TSql.WORD || t.kind() == TSql.QUOTED) {
                return TSql.unquote(t);
            }
        }
        return "";
    }

    /**
     * CREATE [OR ALTER] PROCEDURE, ALTER PROCEDURE and DROP PROCEDURE; false for any other statement,
     * which then goes to H2.
     */
    static boolean define(BatchRunner ctx, List<TSql.Token> t, String sql) throws SQLException {
        boolean create = t.get(0).is("CREATE"), alter = t.get(0).is("ALTER");
        int k = 1;
        if (create && t.size() > 3 && t.get(1).is("OR") && t.get(2).is("ALTER")) {
            alter = true;
            k = 3;
        }
        if (k >= t.size() || !t.get(k).is("PROC") && !t.get(k).is("PROCEDURE")) {
            return false;
        }
        Map<String, Procedure> procedures = ctx.session.server.procedures;
        if (!create && !alter) { // DROP
            boolean ifExists = k + 2 < t.size() && t.get(k + 1).is("IF") && t.get(k + 2).is("EXISTS");
            for (int at = ifExists ? k + 3 : k + 1; at < t.size(); at++) {
                int from = at;
                while (at < t.size() && !t.get(at).isSymbol(",")) {
                    at++;
                }
                String name = name(t.subList(from, at));
                if (procedures.remove(name.toLowerCase(Locale.ROOT)) == null && !ifExists) {
                    throw new ServerError(3701, 11, false, "Cannot drop the procedure '" + name
                            + "', because it does not exist or you do not have permission.");
                }
            }
            return true;
        }
        int as = k + 1, depth = 0;
        for (; as < t.size() && !(depth == 0 && t.get(as).is("AS")); as++) {
            depth += t.get(as).isSymbol("(") ? 1 : t.get(as).isSymbol(")") ? -1 : 0;
        }
        int nameEnd = k + 1;
        while (nameEnd + 1 < as && (t.get(nameEnd + 1).isSymbol(".") || t.get(nameEnd).isSymbol("."))) {
            nameEnd++;
        }
        if (as >= t.size() - 1) {
            throw syntax(t.get(t.size() - 1));
        }
        String name = name(t.subList(k + 1, nameEnd + 1));
        List<TSql.Token> declarations = t.subList(nameEnd + 1, as);
        if (!declarations.isEmpty() && declarations.get(0).isSymbol("(") && declarations.get(declarations.size() - 1).isSymbol(")")) {
            declarations = declarations.subList(1, declarations.size() - 1);
        }
        List<Param> params = params(sql, declarations);
        String body = sql.substring(t.get(as).end(), t.get(t.size() - 1).end());
        TSql.parse(body); // a body that does not parse is the CREATE's syntax error
        String key = name.toLowerCase(Locale.ROOT);
        if (!alter && procedures.containsKey(key)) {
            throw new ServerError(2714, 16, "There is already an object named '" + name + "' in the database.");
        }
        if (!create && !procedures.containsKey(key)) {
            throw new ServerError(208, 16, "Invalid object name '" + name + "'.");
        }
        procedures.put(key, new Procedure(name, params, body));
        return true;
    }

    /** Runs SQL with the arguments bound to the parameters its declaration names (sp_executesql, sp_execute). */
    private static int execute(BatchRunner ctx, String sql, String declarations, List<Arg> args) throws SQLException, IOException {
        if (sql == null) {
            throw new ServerError(8144, 16, "Procedure expects parameter '@statement' of type 'ntext/nchar/nvarchar'.");
        }
        List<Param> params = declarations == null ? List.of() : params(declarations, TSql.lex(declarations));
        Map<String, BatchRunner.Variable> variables = bind(ctx, "sp_executesql", params, args, null);
        new BatchRunner(ctx.session, ctx.out, variables, TokenWriter.DONEINPROC, ctx.noMetadata).run(sql);
        return 0;
    }

    /** sp_prepare (and sp_cursorprepare): a new handle on the session for the statement and its declarations. */
    static int prepare(BatchRunner ctx, Map<String, BatchRunner.Variable> a) throws SQLException {
        String params = string(a, "@params"), stmt = string(a, "@stmt");
        if (params != null) {
            params(params, TSql.lex(params)); // declarations that do not parse fail here
        }
        int handle = ++ctx.session.lastHandle;
        ctx.session.prepared.put(handle, new String[] {params, stmt});
        a.get("@handle").value = handle;
        return 0;
    }

    /** The declarations and statement of the prepared handle @handle: {params, stmt}. */
    static String[] prepared(BatchRunner ctx, Map<String, BatchRunner.Variable> a) throws ServerError {
        String[] prepared = ctx.session.prepared.get(integer(a, "@handle"));
        if (prepared == null) {
            throw new ServerError(8179, 16, "Could not find prepared statement with handle " + a.get("@handle").value + ".");
        }
        return prepared;
    }

    static String string(Map<String, BatchRunner.Variable> a, String name) {
        Object v = a.get(name).value;
        return v == null ? null : v.toString();
    }

    static Integer integer(Map<String, BatchRunner.Variable> a, String name) {
        Object v = a.get(name).value;
        return v == null ? null : ((Number) v).intValue();
    }

    private static ServerError syntax(TSql.Token near) {
        return new ServerError(102, 15, "Incorrect syntax near '" + near.text() + "'.");
    }
}
