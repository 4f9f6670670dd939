// Stand-in for SQL Server (test support, not part of the driver): Always Encrypted keys and columns; it never decrypts.
package standin.sqlserver;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.h2.tools.SimpleResultSet;

/**
 * Always Encrypted as the server sees it: it keeps the keys' metadata and the clients' ciphertext,
 * never a plaintext key or value. Declared through the driver in T-SQL:
 * <pre>
 * CREATE COLUMN MASTER KEY name WITH (KEY_STORE_PROVIDER_NAME = 'store', KEY_PATH = 'path')
 * CREATE COLUMN ENCRYPTION KEY name WITH VALUES (COLUMN_MASTER_KEY = cmk, ALGORITHM = 'RSA_OAEP', ENCRYPTED_VALUE = 0x...)
 * CREATE TABLE t (..., c type [COLLATE x] ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = cek,
 *     ENCRYPTION_TYPE = DETERMINISTIC | RANDOMIZED, ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA256') [NOT NULL], ...)
 * </pre>
 * An encrypted column is a varbinary(8000) column in H2 holding the ciphertext; its key, encryption
 * type and plaintext type stand in the column's comment. A client that asked for column encryption
 * at login gets the key table in each COLMETADATA and, for an encrypted column, flag 0x0800 and its
 * crypto metadata; any other client gets the varbinary. sp_describe_parameter_encryption names the
 * parameters of a statement that go to encrypted columns ({@code INSERT ... (c, ...) VALUES (@p, ...)}
 * and {@code c = @p}) with the keys they need, each of the column's declared type (error 206 otherwise);
 * sp_describe_undeclared_parameters gives them that type.
 */
final class ColumnEncryption {
    private static final String ALGORITHM = "AEAD_AES_256_CBC_HMAC_SHA256", MARK = "ENCRYPTED WITH ";

    record MasterKey(String store, String path) { }

    /** A column encryption key: database and key ids, its value encrypted by its master key, the metadata version. */
    record Key(int databaseId, int id, MasterKey master, String algorithm, byte[] value, byte[] version) { }

    /** An encrypted column: its key, encryption type (1 deterministic, 2 randomized), plaintext type as declared and as sent. */
    record Column(Key key, int type, String declared, TdsColumn plain) { }

    private ColumnEncryption() {
    }

    static void register() {
        Procedures.system("sp_describe_parameter_encryption", "@tsql nvarchar(max), @params nvarchar(max) = NULL", false,
                ColumnEncryption::describe);
    }

    /** CREATE COLUMN MASTER KEY and CREATE COLUMN ENCRYPTION KEY; false for any other statement. */
    static boolean declareKey(BatchRunner ctx, List<TSql.Token> t) throws SQLException {
        if (t.size() < 5 || !t.get(0).is("CREATE") || !t.get(1).is("COLUMN") || !t.get(3).is("KEY")
                || !t.get(2).is("MASTER") && !t.get(2).is("ENCRYPTION")) {
            return false;
        }
        SqlServerStandIn server = ctx.session.server;
        String name = TSql.unquote(t.get(4)), db = ctx.session.database.toLowerCase(Locale.ROOT) + ".";
        Map<String, String> o = options(t.subList(5, t.size()));
        if (t.get(2).is("MASTER")) {
            MasterKey cmk = new MasterKey(required(o, "KEY_STORE_PROVIDER_NAME"), required(o, "KEY_PATH"));
            if (server.masterKeys.putIfAbsent(db + name.toLowerCase(Locale.ROOT), cmk) != null) {
                throw new ServerError(2714, 16, "There is already an object named '" + name + "' in the database.");
            }
            return true;
        }
        String cmkName = required(o, "COLUMN_MASTER_KEY"), value = required(o, "ENCRYPTED_VALUE");
        MasterKey cmk = server.masterKeys.get(db + cmkName.toLowerCase(Locale.ROOT));
        if (cmk == null) {
            throw new ServerError(15151, 16, "Cannot find the column master key '" + cmkName
                    + "', because it does not exist or you do not have permission.");
        }
        if (!value.startsWith("0x") || value.length() < 4) {
            throw new ServerError(102, 15, "Incorrect syntax near '" + value + "': ENCRYPTED_VALUE is a binary literal.");
        }
        long now = System.currentTimeMillis();
        byte[] version = new byte[8];
        for (int k = 0; k < 8; k++) {
            version[k] = (byte) (now >> 8 * k);
        }
        Key cek = new Key(server.databaseIds.get(ctx.session.database.toLowerCase(Locale.ROOT)), server.encryptionKeys.size() + 1,
                cmk, required(o, "ALGORITHM"), HexFormat.of().parseHex(value.substring(2)), version);
        if (server.encryptionKeys.putIfAbsent(db + name.toLowerCase(Locale.ROOT), cek) != null) {
            throw new ServerError(2714, 16, "There is already an object named '" + name + "' in the database.");
        }
        return true;
    }

    /**
     * CREATE TABLE with encrypted columns as H2 takes it: each such column varbinary(8000), its
     * declaration kept in its comment as "ENCRYPTED WITH key type plaintext-type"; null for any other statement.
     */
    static String table(BatchRunner ctx, List<TSql.Token> t, String sql) throws ServerError {
        if (t.size() < 3 || !t.get(0).is("CREATE") || !t.get(1).is("TABLE")) {
            return null;
        }
        StringBuilder h2 = new StringBuilder();
        int copied = t.get(0).start(), column = -1, depth = 0;
        for (int k = 2; k < t.size(); k++) {
            TSql.Token x = t.get(k);
            depth += x.isSymbol("(") ? 1 : x.isSymbol(")") ? -1 : 0;
            if (depth == 1 && (x.isSymbol("(") || x.isSymbol(","))) {
                column = k + 1;
            } else if (depth == 1 && x.is("ENCRYPTED") && k + 2 < t.size() && t.get(k + 1).is("WITH") && t.get(k + 2).isSymbol("(")) {
                int type = column + 1, typeEnd = type, close = k + 2;
                while (typeEnd < k && !t.get(typeEnd).is("COLLATE")) {
                    typeEnd++;
                }
                for (int d = 0; close < t.size() && (d += t.get(close).isSymbol("(") ? 1 : t.get(close).isSymbol(")") ? -1 : 0) > 0; ) {
                    close++;
                }
                Map<String, String> o = options(t.subList(k + 3, Math.min(close, t.size())));
                String key = required(o, "COLUMN_ENCRYPTION_KEY"), kind = required(o, "ENCRYPTION_TYPE").toUpperCase(Locale.ROOT);
                if (column < 0 || typeEnd == type || close == t.size() || !kind.equals("DETERMINISTIC") && !kind.equals("RANDOMIZED")
                        || !ALGORITHM.equalsIgnoreCase(required(o, "ALGORITHM"))) {
                    throw new ServerError(102, 15, "Incorrect syntax near 'ENCRYPTED': the stand-in takes type ENCRYPTED WITH "
                            + "(COLUMN_ENCRYPTION_KEY = key, ENCRYPTION_TYPE = DETERMINISTIC|RANDOMIZED, ALGORITHM = '" + ALGORITHM + "').");
                }
                if (!ctx.session.server.encryptionKeys.containsKey(ctx.session.database.toLowerCase(Locale.ROOT) + "."
                        + key.toLowerCase(Locale.ROOT))) {
                    throw new ServerError(15151, 16, "Cannot find the column encryption key '" + key
                            + "', because it does not exist or you do not have permission.");
                }
                h2.append(sql, copied, t.get(type).start()).append("VARBINARY(8000) COMMENT '").append(MARK).append(key)
                        .append(kind.equals("DETERMINISTIC") ? " 1 " : " 2 ").append(sql, t.get(type).start(), t.get(typeEnd - 1).end())
                        .append('\'');
                copied = t.get(close).end();
                k = close;
            }
        }
        return copied == t.get(0).start() ? null : h2.append(sql, copied, t.get(t.size() - 1).end()).toString();
    }

    /** The encrypted column that column i of a result reads, or null: only varbinary columns of a table can be one. */
    static Column of(BatchRunner ctx, ResultSetMetaData md, int i, TdsColumn column) throws SQLException {
        return column.type != TdsColumn.BIGVARBINARY || md.getTableName(i).isEmpty() ? null
                : column(ctx, md.getTableName(i), md.getColumnName(i));
    }

    private static Column column(BatchRunner ctx, String table, String column) throws SQLException {
        String declaration = null;
        try (PreparedStatement s = ctx.session.h2.prepareStatement("SELECT REMARKS FROM INFORMATION_SCHEMA.COLUMNS WHERE "
                + "UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?) AND REMARKS LIKE '" + MARK + "%'")) {
            s.setString(1, table);
            s.setString(2, column);
            try (ResultSet rs = s.executeQuery()) {
                declaration = rs.next() ? rs.getString(1) : null;
            }
        }
        if (declaration == null) {
            return null;
        }
        String[] d = declaration.substring(MARK.length()).split(" ", 3);
        Key key = ctx.session.server.encryptionKeys.get(ctx.session.database.toLowerCase(Locale.ROOT) + "." + d[0].toLowerCase(Locale.ROOT));
        return key == null ? null : new Column(key, Integer.parseInt(d[1]), d[2], (TdsColumn) ctx.typed(d[2], null)[0]);
    }

    /**
     * The key table COLMETADATA starts with for a client that asked for column encryption: each key
     * the encrypted columns use, once (ids, version, metadata version, then its one value with the
     * master key's store, path and the algorithm); each such column gets its key's place in it.
     */
    static void keyTable(TokenWriter w, TdsColumn[] columns) {
        List<Key> keys = new ArrayList<>();
        for (TdsColumn c : columns) {
            if (c.encrypted != null) {
                if (!keys.contains(c.encrypted.key())) {
                    keys.add(c.encrypted.key());
                }
                c.keyOrdinal = keys.indexOf(c.encrypted.key());
            }
        }
        w.s(keys.size());
        for (Key k : keys) {
            w.i(k.databaseId()).i(k.id()).i(1).bytes(k.version()).b(1);
            w.s(k.value().length).bytes(k.value()).bVarChar(k.master().store()).usVarChar(k.master().path()).bVarChar(k.algorithm());
        }
    }

    /** The encrypted columns the parameters of the statement go to, by parameter name. */
    static Map<String, Column> targets(BatchRunner ctx, String tsql) throws SQLException {
        List<TSql.Token> t = TSql.lex(tsql == null ? "" : tsql);
        List<String> tables = new ArrayList<>();
        Map<String, String> bound = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int k = 1; k + 1 < t.size(); k++) {
            TSql.Token x = t.get(k - 1), left = t.get(k), right = t.get(k + 1);
            if (x.is("FROM") || x.is("INTO") || x.is("UPDATE") || x.is("JOIN")) {
                int end = k;
                while (end + 2 < t.size() && t.get(end + 1).isSymbol(".")) {
                    end += 2;
                }
                tables.add(Procedures.name(t.subList(k, end + 1)));
            }
            if (right.isSymbol("=") && k + 2 < t.size() && t.get(k + 2).text().startsWith("@")) {
                bound.put(t.get(k + 2).text(), TSql.unquote(left));
            } else if (left.text().startsWith("@") && right.isSymbol("=") && k + 2 < t.size()) {
                bound.put(left.text(), TSql.unquote(t.get(k + 2)));
            }
            if (right.is("VALUES") && left.isSymbol(")")) {
                // INSERT ... (c1, c2, ...) VALUES (v1, v2, ...): a value that is one parameter goes to its column
                int open = k;
                while (open > 0 && !t.get(open).isSymbol("(")) {
                    open--;
                }
                List<String> columns = new ArrayList<>();
                for (int c = open + 1; c < k; c += 2) {
                    columns.add(TSql.unquote(t.get(c)));
                }
                for (int v = k + 3, n = 0, depth = 0, from = v; v < t.size() && depth >= 0; v++) {
                    TSql.Token y = t.get(v);
                    if (depth == 0 && (y.isSymbol(",") || y.isSymbol(")"))) {
                        if (v == from + 1 && t.get(from).text().startsWith("@") && n < columns.size()) {
                            bound.put(t.get(from).text(), columns.get(n));
                        }
                        n++;
                        from = v + 1;
                    }
                    depth += y.isSymbol("(") ? 1 : y.isSymbol(")") ? -1 : 0;
                }
            }
        }
        Map<String, Column> targets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> b : bound.entrySet()) {
            Column c = null;
            for (int k = 0; c == null && k < tables.size(); k++) {
                c = column(ctx, tables.get(k), b.getValue());
            }
            if (c != null) {
                targets.put(b.getKey(), c);
            }
        }
        return targets;
    }

    /**
     * sp_describe_parameter_encryption @tsql, @params: the keys the statement's encrypted
     * parameters need (ordinal from 1), then a row per declared parameter with its encryption
     * (type 0: plaintext).
     */
    private static int describe(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        String tsql = Procedures.string(a, "@tsql"), params = Procedures.string(a, "@params");
        SimpleResultSet keys = Catalog.rows("column_encryption_key_ordinal int, database_id int, column_encryption_key_id int, "
                + "column_encryption_key_version int, column_encryption_key_metadata_version varbinary(8), "
                + "column_encryption_key_encrypted_value varbinary(4000), column_master_key_store_provider_name sysname, "
                + "column_master_key_path nvarchar(4000), column_encryption_key_encryption_algorithm_name sysname");
        SimpleResultSet rows = Catalog.rows("parameter_ordinal int, parameter_name sysname, column_encryption_algorithm tinyint, "
                + "column_encryption_type tinyint, column_encryption_key_ordinal int, column_encryption_normalization_rule_version tinyint");
        List<Key> used = new ArrayList<>();
        List<Procedures.Param> declared = params == null ? List.of() : Procedures.params(params, TSql.lex(params));
        Map<String, Column> targets = targets(ctx, tsql);
        for (int i = 0; i < declared.size(); i++) {
            String name = declared.get(i).name();
            Column c = targets.get(name);
            if (c == null) {
                rows.addRow(i + 1, name, null, 0, null, null);
                continue;
            }
            // A parameter of an encrypted column has the column's type, length, precision and scale (a varying
            // length no more than the column's): the server cannot convert what it cannot read.
            String type = declared.get(i).type();
            TdsColumn p = (TdsColumn) ctx.typed(type, null)[0];
            if (!base(type).equals(base(c.declared())) || !p.declaration().equals(c.plain().declaration())
                    && (p.type != TdsColumn.NVARCHAR && p.type != TdsColumn.BIGVARBINARY || p.length > c.plain().length)) {
                throw new ServerError(206, 16, "Operand type clash: " + type + " encrypted with (encryption_type = '"
                        + (c.type() == 1 ? "DETERMINISTIC" : "RANDOMIZED") + "') is incompatible with " + c.declared() + ".");
            }
            Key key = c.key();
            if (!used.contains(key)) {
                used.add(key);
                keys.addRow(used.size(), key.databaseId(), key.id(), 1, key.version(), key.value(), key.master().store(),
                        key.master().path(), key.algorithm());
            }
            rows.addRow(i + 1, name, 2, c.type(), used.indexOf(key) + 1, 1);
        }
        ctx.result(keys);
        ctx.result(rows);
        return 0;
    }

    private static String base(String type) {
        return type.replaceAll("\\(.*", "").trim().toLowerCase(Locale.ROOT);
    }

    /** The NAME = value options of a WITH (...): each value unquoted, a binary literal as its text. */
    private static Map<String, String> options(List<TSql.Token> t) {
        Map<String, String> o = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int k = 0; k + 2 < t.size(); k++) {
            if (t.get(k).kind() == TSql.WORD && t.get(k + 1).isSymbol("=")) {
                o.put(t.get(k).text(), TSql.unquote(t.get(k + 2)));
            }
        }
        return o;
    }

    private static String required(Map<String, String> o, String name) throws ServerError {
        String value = o.get(name);
        if (value == null) {
            throw new ServerError(102, 15, "Incorrect syntax: " + name + " is missing.");
        }
        return value;
    }
}
