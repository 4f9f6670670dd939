// Stand-in for SQL Server (test support, not part of the driver): describe and catalog procedures over H2's metadata.
package standin.sqlserver;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import org.h2.tools.SimpleResultSet;

/**
 * The system procedures that describe statements and the database, answered from H2's metadata in
 * the column layout SQL Server documents for each (only the columns that layout has, in its
 * order). A statement is described by preparing it on H2: the result columns and parameter types
 * H2 reports are mapped to SQL Server's types as the stand-in sends them ({@link TdsColumn}).
 * The catalog procedures (sp_tables, sp_columns, sp_pkeys, sp_fkeys, sp_statistics,
 * sp_special_columns, sp_stored_procedures, sp_sproc_columns, sp_datatype_info,
 * sp_tablecollations, sp_databases, sp_table_privileges, sp_column_privileges) read the user
 * schemas of H2 (INFORMATION_SCHEMA left out) and the procedures the clients created; a column's type is the one a SELECT of it is sent as. Name
 * arguments are patterns (%, _, [...]) matched without regard to case, as the CI collation does.
 */
final class Catalog {
    // SQL_Latin1_General_CP1_CI_AS as tds_collation_id (LCID and flags) and tds_collation_sort_id.
    private static final int COLLATION_ID = 0x00D00409, SORT_ID = 52;

    private Catalog() {
    }

    static void register() {
        Procedures.system("sp_describe_first_result_set",
                "@tsql nvarchar(max), @params nvarchar(max) = NULL, @browse_information_mode tinyint = 0", false,
                (ctx, a, extra) -> describeFirstResultSet(ctx, Procedures.string(a, "@tsql"), Procedures.string(a, "@params"),
                        Procedures.integer(a, "@browse_information_mode")));
        Procedures.system("sp_describe_undeclared_parameters", "@tsql nvarchar(max), @params nvarchar(max) = NULL", false,
                (ctx, a, extra) -> describeUndeclaredParameters(ctx, Procedures.string(a, "@tsql"), Procedures.string(a, "@params")));
        String table = "@table_name nvarchar(384), @table_owner nvarchar(384) = NULL, @table_qualifier sysname = NULL";
        Procedures.system("sp_tables", "@table_name nvarchar(384) = NULL, @table_owner nvarchar(384) = NULL, "
                + "@table_qualifier sysname = NULL, @table_type varchar(100) = NULL, @fUsePattern bit = 1", false, Catalog::tables);
        Procedures.system("sp_columns", table + ", @column_name nvarchar(384) = NULL, @ODBCVer int = 2", false, Catalog::columns);
        Procedures.system("sp_pkeys", table, false, Catalog::primaryKeys);
        Procedures.system("sp_fkeys", "@pktable_name sysname = NULL, @pktable_owner sysname = NULL, @pktable_qualifier sysname = NULL, "
                + "@fktable_name sysname = NULL, @fktable_owner sysname = NULL, @fktable_qualifier sysname = NULL", false, Catalog::foreignKeys);
        Procedures.system("sp_statistics", table + ", @index_name sysname = '%', @is_unique char(1) = 'N', @accuracy char(1) = 'Q'",
                false, Catalog::statistics);
        Procedures.system("sp_special_columns", table + ", @col_type char(1) = 'R', @scope char(1) = 'T', @nullable char(1) = 'U', "
                + "@ODBCVer int = 2", false, Catalog::specialColumns);
        Procedures.system("sp_stored_procedures", "@sp_name nvarchar(390) = NULL, @sp_owner nvarchar(384) = NULL, "
                + "@sp_qualifier sysname = NULL, @fUsePattern bit = 1", false, Catalog::procedures);
        Procedures.system("sp_sproc_columns", "@procedure_name nvarchar(390) = '%', @procedure_owner nvarchar(384) = NULL, "
                + "@procedure_qualifier sysname = NULL, @column_name nvarchar(384) = NULL, @ODBCVer int = 2, @fUsePattern bit = 1",
                false, Catalog::procedureColumns);
        Procedures.system("sp_databases", "", false, Catalog::databases);
        Procedures.system("sp_table_privileges", "@table_name nvarchar(384), @table_owner nvarchar(384) = NULL, "
                + "@table_qualifier sysname = NULL, @fUsePattern bit = 1", false, Catalog::tablePrivileges);
        Procedures.system("sp_column_privileges", table + ", @column_name nvarchar(384) = NULL", false, Catalog::tablePrivileges);
        Procedures.system("sp_datatype_info", "@data_type int = 0, @ODBCVer tinyint = 2", false, Catalog::dataTypes);
        for (String suffix : new String[] {"", "_90", "_100"}) {
            Procedures.system("sp_tablecollations" + suffix, "@object nvarchar(4000)", false,
                    (ctx, a, extra) -> tableCollations(ctx, Procedures.string(a, "@object"), suffix.isEmpty() ? "" : suffix.substring(1)));
        }
    }

    /** An empty result of the given columns: "name type, ..." with type bit, tinyint, smallint, int, sysname, nvarchar(n) or varbinary(n). */
    static SimpleResultSet rows(String columns) {
        SimpleResultSet rows = new SimpleResultSet();
        for (String column : columns.split(",")) {
            String[] c = column.trim().split(" ");
            int n = c[1].contains("(") ? Integer.parseInt(c[1].replaceAll("[^0-9]", "")) : 0;
            switch (c[1].replaceAll("\\(.*", "")) {
                // The char and varchar result columns are built with the national JDBC types NCHAR
                // and NVARCHAR, so columns such as TABLE_TYPE or IS_NULLABLE are declared as
                // Unicode text here, where SQL Server's catalog procedures return them as
                // non-Unicode char and varchar.
                case "char" -> rows.addColumn(c[0], Types.NCHAR, n, 0);
                case "varchar" -> rows.addColumn(c[0], Types.NVARCHAR, n, 0);
                case "bit" -> rows.addColumn(c[0], Types.BOOLEAN, 1, 0);
                case "tinyint" -> rows.addColumn(c[0], Types.TINYINT, 3, 0);
                case "smallint" -> rows.addColumn(c[0], Types.SMALLINT, 5, 0);
                case "int" -> rows.addColumn(c[0], Types.INTEGER, 10, 0);
                case "sysname" -> rows.addColumn(c[0], Types.NVARCHAR, 128, 0);
                case "nvarchar" -> rows.addColumn(c[0], Types.NVARCHAR, n, 0);
                case "varbinary" -> rows.addColumn(c[0], Types.VARBINARY, n, 0);
                default -> throw new IllegalArgumentException(c[1]);
            }
        }
        return rows;
    }

    /**
     * sp_describe_first_result_set: a row per column of the first statement of the batch that
     * returns rows (a SELECT, or an INSERT with OUTPUT); no rows when there is none. The source
     * columns are filled only when browse information is asked for (mode 1 or 2).
     */
    private static int describeFirstResultSet(BatchRunner ctx, String tsql, String declarations, Integer browse)
            throws SQLException, IOException {
        SimpleResultSet rows = rows("is_hidden bit, column_ordinal int, name sysname, is_nullable bit, system_type_id int, "
                + "system_type_name nvarchar(256), max_length smallint, precision tinyint, scale tinyint, collation_name sysname, "
                + "user_type_id int, user_type_database sysname, user_type_schema sysname, user_type_name sysname, "
                + "assembly_qualified_type_name nvarchar(4000), xml_collection_id int, xml_collection_database sysname, "
                + "xml_collection_schema sysname, xml_collection_name sysname, is_xml_document bit, is_case_sensitive bit, "
                + "is_fixed_length_clr_type bit, source_server sysname, source_database sysname, source_schema sysname, "
                + "source_table sysname, source_column sysname, is_identity_column bit, is_part_of_unique_key bit, "
                + "is_updateable bit, is_computed_column bit, is_sparse_column_set bit, ordinal_in_order_by_list smallint, "
                + "order_by_list_length smallint, order_by_is_descending smallint, tds_type_id int, tds_length int, "
                + "tds_collation_id int, tds_collation_sort_id tinyint");
        BatchRunner runner = new BatchRunner(ctx.session, ctx.out, BatchRunner.variables(declarations), TokenWriter.DONEINPROC, false);
        boolean browsing = browse != null && browse > 0;
        for (TSql.Statement st : runner.statements(tsql)) {
            // Only a SELECT or an INSERT with OUTPUT is described in this stub. An UPDATE, DELETE
            // or MERGE with an OUTPUT clause is skipped, although SQL Server describes such a
            // statement as the first result set too.
            boolean output = st.kind().equals("INSERT") && st.tokens().stream().anyMatch(t -> t.is("OUTPUT"));
            if (!st.kind().equals("SELECT") && !output) {
                continue;
            }
            try (PreparedStatement ps = runner.prepare(runner.h2Sql(st))) {
                ResultSetMetaData md = ps.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    TdsColumn c = TdsColumn.of(md, i, true);
                    boolean table = !md.getTableName(i).isEmpty(), character = c.hasCollation();
                    rows.addRow(false, i, c.name, md.isNullable(i) != ResultSetMetaData.columnNoNulls, c.systemTypeId(),
                            c.declaration(), c.maxLength(), c.typePrecision(), c.scale, character ? TdsColumn.COLLATION_NAME : null,
                            null, null, null, null, null, null, null, null, null, false, character && md.isCaseSensitive(i), false,
                            null, browsing && table ? md.getCatalogName(i) : null, browsing && table ? md.getSchemaName(i) : null,
                            browsing && table ? md.getTableName(i) : null, browsing && table ? md.getColumnName(i) : null,
                            md.isAutoIncrement(i), null, table && !md.isAutoIncrement(i), !table, false, null, null, null,
                            c.type, c.length, character ? COLLATION_ID : null, character ? SORT_ID : null);
                }
            }
            break;
        }
        ctx.result(rows);
        return 0;
    }

    /**
     * sp_describe_undeclared_parameters: a row per parameter the batch uses and @params does not
     * declare, typed as H2 types its place in the statement (one that goes to an encrypted column: the
     * column's declared type); an argument of EXEC takes the type of
     * the procedure's parameter (and the status variable of EXEC @p = ... is an int output).
     */
    private static int describeUndeclaredParameters(BatchRunner ctx, String tsql, String declarations)
            throws SQLException, IOException {
        Map<String, BatchRunner.Variable> variables = BatchRunner.variables(declarations);
        Map<String, Object[]> found = new LinkedHashMap<>(); // name -> {column, output, formal name}
        List<String> undeclared = new ArrayList<>();
        for (TSql.Token t : TSql.lex(tsql)) {
            if (t.kind() == TSql.WORD && t.text().startsWith("@") && !t.text().startsWith("@@")
                    && !variables.containsKey(t.text())) {
                undeclared.add(t.text());
                variables.put(t.text(), new BatchRunner.Variable(null, t.text())); // untyped: its value names it
            }
        }
        BatchRunner runner = new BatchRunner(ctx.session, ctx.out, variables, TokenWriter.DONEINPROC, false);
        for (TSql.Statement st : runner.statements(tsql)) {
            if (st.kind().equals("EXEC") || st.kind().equals("EXECUTE")) {
                describeExec(runner, BatchRunner.Exec.parse(st.tokens()), undeclared, found);
            } else if (!st.kind().equals("IF") && !st.kind().equals("DECLARE") && !st.kind().equals("SET")) {
                try (PreparedStatement ps = ctx.session.h2.prepareStatement(runner.h2Sql(st))) {
                    ParameterMetaData pm = ps.getParameterMetaData();
                    List<Object> names = runner.bound();
                    for (int k = 0; k < names.size(); k++) {
                        if (undeclared.contains(names.get(k)) && !found.containsKey(names.get(k))) {
                            TdsColumn c = TdsColumn.of((String) names.get(k), pm.getParameterType(k + 1),
                                    pm.getParameterTypeName(k + 1), pm.getPrecision(k + 1), pm.getScale(k + 1), 1, true);
                            found.put((String) names.get(k), new Object[] {c, false, null});
                        }
                    }
                }
            }
        }
        SimpleResultSet rows = rows("parameter_ordinal int, name sysname, suggested_system_type_id int, "
                + "suggested_system_type_name nvarchar(256), suggested_max_length smallint, suggested_precision tinyint, "
                + "suggested_scale tinyint, suggested_user_type_id int, suggested_user_type_database sysname, "
                + "suggested_user_type_schema sysname, suggested_user_type_name sysname, "
                + "suggested_assembly_qualified_type_name nvarchar(4000), suggested_xml_collection_id int, "
                + "suggested_xml_collection_database sysname, suggested_xml_collection_schema sysname, "
                + "suggested_xml_collection_name sysname, suggested_is_xml_document bit, suggested_is_case_sensitive bit, "
                + "suggested_is_fixed_length_clr_type bit, suggested_is_input bit, suggested_is_output bit, "
                + "formal_parameter_name sysname, suggested_tds_type_id int, suggested_tds_length int");
        int ordinal = 0;
        Map<String, ColumnEncryption.Column> encrypted = ColumnEncryption.targets(ctx, tsql);
        for (String name : undeclared) {
            Object[] p = found.get(name);
            if (p == null) {
                throw new ServerError(11508, 16, "The undeclared parameter '" + name + "' is used in a place whose type "
                        + "cannot be deduced.");
            }
            TdsColumn c = encrypted.containsKey(name) ? encrypted.get(name).plain() : (TdsColumn) p[0];
            boolean status = p[2] == null && (Boolean) p[1];
            rows.addRow(++ordinal, name, c.systemTypeId(), c.declaration(), c.maxLength(), c.typePrecision(), c.scale,
                    null, null, null, null, null, null, null, null, null, false, false, false, !status, p[1], p[2], c.type, c.length);
        }
        ctx.result(rows);
        return 0;
    }

    // EXEC [@status =] proc args: each undeclared @p passed as an argument takes its parameter's type.
    private static void describeExec(BatchRunner runner, BatchRunner.Exec call, List<String> undeclared, Map<String, Object[]> found)
            throws SQLException {
        if (call.status() != null && undeclared.contains(call.status())) {
            found.putIfAbsent(call.status(), new Object[] {runner.typed("int", null)[0], true, null});
        }
        List<Procedures.Param> params = Procedures.declared(runner, call.name());
        if (params == null) {
            throw new ServerError(2812, 16, "Could not find stored procedure '" + call.name() + "'.");
        }
        int position = 0;
        for (int i = 0; i < call.args().size(); i++) {
            Procedures.Arg a = call.args().get(i);
            List<TSql.Token> value = call.values().get(i);
            Procedures.Param param = null;
            for (Procedures.Param p : params) {
                param = a.name == null ? null : p.name().equalsIgnoreCase(a.name) ? p : param;
            }
            if (a.name == null && position < params.size()) {
                param = params.get(position++);
            }
            String name = value.size() == 1 ? value.get(0).text() : null;
            if (param != null && undeclared.contains(name)) {
                found.putIfAbsent(name, new Object[] {runner.typed(param.type(), null)[0], a.output, param.name()});
            }
        }
    }

    // ---- catalog procedures ----

    // The types the stand-in's columns take, as sp_datatype_info lists them (largest length or precision).
    private static final String[] TYPES = {"bit", "tinyint", "smallint", "int", "bigint", "real", "float", "decimal(38,0)",
            "numeric(38,0)", "date", "time(7)", "datetime2(7)", "datetimeoffset(7)", "uniqueidentifier", "binary(8000)",
            "varbinary(8000)", "varbinary(max)", "nchar(4000)", "nvarchar(4000)", "nvarchar(max)"};

    /** A catalog pattern (%, _, [...]) as a regular expression without regard to case; null matches everything. */
    private static Pattern pattern(String like, boolean usePattern) {
        if (like == null) {
            return Pattern.compile(".*", Pattern.DOTALL);
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char ch = like.charAt(i);
            int close = like.indexOf(']', i);
            if (usePattern && ch == '%') {
                regex.append(".*");
            } else if (usePattern && ch == '_') {
                regex.append('.');
            } else if (usePattern && ch == '[' && close > i + 1) {
                regex.append('[').append(like, i + 1, close).append(']');
                i = close;
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    // The qualifier of a catalog procedure must name the current database (error 15250 otherwise).
    private static void qualifier(BatchRunner ctx, Map<String, BatchRunner.Variable> a, String name) throws ServerError {
        String q = Procedures.string(a, name);
        if (q != null && !q.isEmpty() && !q.equalsIgnoreCase(ctx.session.database)) {
            throw new ServerError(15250, 16, "The database name component of the object qualifier must be the name of the current database.");
        }
    }

    /** The user tables and views: {schema, name, TABLE or VIEW}, in schema and name order. */
    private static List<String[]> tables(BatchRunner ctx, String name, String owner, boolean usePattern) throws SQLException {
        Pattern n = pattern(name, usePattern), o = pattern(owner, usePattern);
        List<String[]> tables = new ArrayList<>();
        try (ResultSet rs = ctx.session.h2.getMetaData().getTables(null, null, "%", new String[] {"BASE TABLE", "VIEW"})) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM"), table = rs.getString("TABLE_NAME");
                if (!schema.equals("INFORMATION_SCHEMA") && n.matcher(table).matches() && o.matcher(schema).matches()) {
                    tables.add(new String[] {schema, table, rs.getString("TABLE_TYPE").equals("VIEW") ? "VIEW" : "TABLE"});
                }
            }
        }
        tables.sort(Comparator.comparing((String[] t) -> t[0]).thenComparing(t -> t[1]));
        return tables;
    }

    /** A table's columns as the stand-in sends them. */
    private static TdsColumn[] columns(BatchRunner ctx, String schema, String table) throws SQLException {
        try (PreparedStatement ps = ctx.session.h2.prepareStatement("SELECT * FROM " + SqlServerStandIn.quoted(schema, table) + " WHERE 1 = 0")) {
            return ctx.columns(ps.getMetaData());
        }
    }

    /**
     * The type columns of the catalog procedures for a column of this type: DATA_TYPE, TYPE_NAME,
     * PRECISION (0 for an (max) type), LENGTH, SCALE, RADIX, SQL_DATA_TYPE, SQL_DATETIME_SUB,
     * CHAR_OCTET_LENGTH, SS_DATA_TYPE.
     */
    private static Object[] type(TdsColumn c) {
        boolean max = c.length == TdsColumn.PLP, bytes = c.isCharacter() || c.type == TdsColumn.BIGBINARY
                || c.type == TdsColumn.BIGVARBINARY;
        boolean number = c.type == TdsColumn.INTN || c.type == TdsColumn.FLTN || c.type == TdsColumn.DECIMALN
                || c.type == TdsColumn.NUMERICN || c.type == TdsColumn.BITN;
        boolean scaled = number || c.type == TdsColumn.TIMEN || c.type == TdsColumn.DATETIME2N || c.type == TdsColumn.DATETIMEOFFSETN;
        int precision = max ? 0 : bytes ? (c.isCharacter() ? c.length / 2 : c.length) : c.type == TdsColumn.GUID ? 36 : c.precision;
        int length = max ? 0 : c.type == TdsColumn.DECIMALN || c.type == TdsColumn.NUMERICN ? c.precision + 2 : c.length;
        int sub = c.type == TdsColumn.DATEN ? 1 : c.type == TdsColumn.DATETIME2N ? 3 : 0;
        return new Object[] {c.odbcType(), c.typeName(), precision, length, scaled ? c.scale : null, number ? 10 : null,
                sub > 0 ? 9 : c.odbcType(), sub > 0 ? sub : null, bytes ? length : null, c.type};
    }

    private static int tables(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@table_qualifier");
        boolean usePattern = !Boolean.FALSE.equals(a.get("@fUsePattern").value);
        String types = Procedures.string(a, "@table_type");
        List<String> wanted = types == null ? List.of("TABLE", "VIEW")
                : Arrays.stream(types.split(",")).map(t -> t.replace("'", "").trim().toUpperCase(Locale.ROOT)).toList();
        SimpleResultSet rows = rows("TABLE_QUALIFIER sysname, TABLE_OWNER sysname, TABLE_NAME sysname, TABLE_TYPE varchar(32), "
                + "REMARKS varchar(254)");
        if ("%".equals(types) && "".equals(Procedures.string(a, "@table_name")) && "".equals(Procedures.string(a, "@table_owner"))
                && "".equals(Procedures.string(a, "@table_qualifier"))) {
            // Type '%' with empty names: the table types sp_tables reports, one row each.
            rows.addRow(null, null, null, "TABLE", null);
            rows.addRow(null, null, null, "VIEW", null);
        }
        List<String[]> tables = tables(ctx, Procedures.string(a, "@table_name"), Procedures.string(a, "@table_owner"), usePattern);
        tables.sort(Comparator.comparing((String[] t) -> t[2]));
        for (String[] t : tables) {
            if (wanted.contains(t[2])) {
                rows.addRow(ctx.session.database, t[0], t[1], t[2], null);
            }
        }
        ctx.result(rows);
        return 0;
    }

    private static int columns(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@table_qualifier");
        // @ODBCVer is declared but never read here, here and in sp_special_columns and
        // sp_sproc_columns, so DATA_TYPE and SQL_DATETIME_SUB stay the same whatever it is. SQL
        // Server switches date and time columns to ODBC 3 type codes when it is 3.
        Pattern column = pattern(Procedures.string(a, "@column_name"), true);
        SimpleResultSet rows = rows("TABLE_QUALIFIER sysname, TABLE_OWNER sysname, TABLE_NAME sysname, COLUMN_NAME sysname, "
                + "DATA_TYPE smallint, TYPE_NAME sysname, PRECISION int, LENGTH int, SCALE smallint, RADIX smallint, "
                + "NULLABLE smallint, REMARKS varchar(254), COLUMN_DEF nvarchar(4000), SQL_DATA_TYPE smallint, "
                + "SQL_DATETIME_SUB smallint, CHAR_OCTET_LENGTH int, ORDINAL_POSITION int, IS_NULLABLE varchar(254), "
                + "SS_DATA_TYPE tinyint");
        DatabaseMetaData md = ctx.session.h2.getMetaData();
        for (String[] t : tables(ctx, Procedures.string(a, "@table_name"), Procedures.string(a, "@table_owner"), true)) {
            TdsColumn[] columns = columns(ctx, t[0], t[1]);
            try (ResultSet rs = md.getColumns(null, t[0], t[1], null)) {
                for (int k = 0; rs.next() && k < columns.length; k++) {
                    TdsColumn c = columns[k];
                    if (!column.matcher(c.name).matches()) {
                        continue;
                    }
                    Object[] type = type(c);
                    boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                    rows.addRow(ctx.session.database, t[0], t[1], c.name, type[0], type[1] + ((c.flags & 0x10) != 0 ? " identity" : ""),
                            type[2], type[3], type[4], type[5], nullable ? 1 : 0, rs.getString("REMARKS"), rs.getString("COLUMN_DEF"),
                            type[6], type[7], type[8], k + 1, nullable ? "YES" : "NO", type[9]);
                }
            }
        }
        ctx.result(rows);
        return 0;
    }

    // The one table a name names, {schema, name}; error 208 if there is none.
    private static String[] table(BatchRunner ctx, String name, String owner) throws SQLException {
        for (String[] t : tables(ctx, name, owner, false)) {
            return t;
        }
        throw new ServerError(208, 16, "Invalid object name '" + name + "'.");
    }

    private static int primaryKeys(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@table_qualifier");
        SimpleResultSet rows = rows("TABLE_QUALIFIER sysname, TABLE_OWNER sysname, TABLE_NAME sysname, COLUMN_NAME sysname, "
                + "KEY_SEQ smallint, PK_NAME sysname");
        for (String[] t : tables(ctx, Procedures.string(a, "@table_name"), Procedures.string(a, "@table_owner"), false)) {
            try (ResultSet rs = ctx.session.h2.getMetaData().getPrimaryKeys(null, t[0], t[1])) {
                while (rs.next()) {
                    rows.addRow(ctx.session.database, t[0], t[1], rs.getString("COLUMN_NAME"), rs.getInt("KEY_SEQ"), rs.getString("PK_NAME"));
                }
            }
        }
        ctx.result(rows);
        return 0;
    }

    // sp_fkeys: the foreign keys that point at the primary key table, or those of the foreign key table, or between both.
    private static int foreignKeys(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@pktable_qualifier");
        qualifier(ctx, a, "@fktable_qualifier");
        String pkName = Procedures.string(a, "@pktable_name"), fkName = Procedures.string(a, "@fktable_name");
        if (pkName == null && fkName == null) {
            throw new ServerError(15003, 16, "sp_fkeys: either @pktable_name or @fktable_name must be given.");
        }
        DatabaseMetaData md = ctx.session.h2.getMetaData();
        String[] pk = pkName == null ? null : table(ctx, pkName, Procedures.string(a, "@pktable_owner"));
        String[] fk = fkName == null ? null : table(ctx, fkName, Procedures.string(a, "@fktable_owner"));
        SimpleResultSet rows = rows("PKTABLE_QUALIFIER sysname, PKTABLE_OWNER sysname, PKTABLE_NAME sysname, PKCOLUMN_NAME sysname, "
                + "FKTABLE_QUALIFIER sysname, FKTABLE_OWNER sysname, FKTABLE_NAME sysname, FKCOLUMN_NAME sysname, KEY_SEQ smallint, "
                + "UPDATE_RULE smallint, DELETE_RULE smallint, FK_NAME sysname, PK_NAME sysname, DEFERRABILITY smallint");
        try (ResultSet rs = pk != null && fk != null ? md.getCrossReference(null, pk[0], pk[1], null, fk[0], fk[1])
                : pk != null ? md.getExportedKeys(null, pk[0], pk[1]) : md.getImportedKeys(null, fk[0], fk[1])) {
            while (rs.next()) {
                rows.addRow(ctx.session.database, rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"),
                        ctx.session.database, rs.getString("FKTABLE_SCHEM"), rs.getString("FKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"),
                        rs.getInt("KEY_SEQ"), rule(rs.getInt("UPDATE_RULE")), rule(rs.getInt("DELETE_RULE")), rs.getString("FK_NAME"),
                        rs.getString("PK_NAME"), DatabaseMetaData.importedKeyNotDeferrable);
            }
        }
        ctx.result(rows);
        return 0;
    }

    // SQL Server's rules: 0 CASCADE, 1 NO ACTION, 2 SET NULL, 3 SET DEFAULT.
    private static int rule(int jdbc) {
        return switch (jdbc) {
            case DatabaseMetaData.importedKeyCascade -> 0;
            case DatabaseMetaData.importedKeySetNull -> 2;
            case DatabaseMetaData.importedKeySetDefault -> 3;
            default -> 1;
        };
    }

    // sp_statistics: a row for the table (TYPE 0, its row count), then a row per index column.
    private static int statistics(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@table_qualifier");
        String[] t = table(ctx, Procedures.string(a, "@table_name"), Procedures.string(a, "@table_owner"));
        Pattern index = pattern(Procedures.string(a, "@index_name"), true);
        boolean unique = "Y".equalsIgnoreCase(Procedures.string(a, "@is_unique"));
        SimpleResultSet rows = rows("TABLE_QUALIFIER sysname, TABLE_OWNER sysname, TABLE_NAME sysname, NON_UNIQUE smallint, "
                + "INDEX_QUALIFIER sysname, INDEX_NAME sysname, TYPE smallint, SEQ_IN_INDEX smallint, COLUMN_NAME sysname, "
                + "COLLATION char(1), CARDINALITY int, PAGES int, FILTER_CONDITION varchar(128)");
        try (PreparedStatement ps = ctx.session.h2.prepareStatement("SELECT COUNT(*) FROM " + SqlServerStandIn.quoted(t[0], t[1]));
                ResultSet count = ps.executeQuery()) {
            count.next();
            // In this stub PAGES is always NULL in the table row, CARDINALITY and PAGES are always
            // NULL in the index rows, and @accuracy is never read. SQL Server fills in the page
            // counts and the index cardinality.
            rows.addRow(ctx.session.database, t[0], t[1], null, null, null, DatabaseMetaData.tableIndexStatistic, null, null, null,
                    count.getInt(1), null, null);
        }
        try (ResultSet rs = ctx.session.h2.getMetaData().getIndexInfo(null, t[0], t[1], unique, true)) {
            while (rs.next()) {
                if (index.matcher(rs.getString("INDEX_NAME")).matches()) {
                    rows.addRow(ctx.session.database, t[0], t[1], rs.getBoolean("NON_UNIQUE") ? 1 : 0, t[1], rs.getString("INDEX_NAME"),
                            rs.getInt("TYPE"), rs.getInt("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"), rs.getString("ASC_OR_DESC"),
                            null, null, rs.getString("FILTER_CONDITION"));
                }
            }
        }
        ctx.result(rows);
        return 0;
    }

    // sp_special_columns: 'R' the columns that identify a row (the primary key); 'V' those updated on every change (none here).
    private static int specialColumns(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@table_qualifier");
        String[] t = table(ctx, Procedures.string(a, "@table_name"), Procedures.string(a, "@table_owner"));
        SimpleResultSet rows = rows("SCOPE smallint, COLUMN_NAME sysname, DATA_TYPE smallint, TYPE_NAME sysname, PRECISION int, "
                + "LENGTH int, SCALE smallint, PSEUDO_COLUMN smallint");
        // Only 'R' yields rows in this stub; for 'V' the result is always empty. SQL Server
        // returns the table's rowversion (timestamp) columns for 'V'.
        if ("R".equalsIgnoreCase(Procedures.string(a, "@col_type"))) {
            TdsColumn[] columns = columns(ctx, t[0], t[1]);
            try (ResultSet rs = ctx.session.h2.getMetaData().getPrimaryKeys(null, t[0], t[1])) {
                while (rs.next()) {
                    for (TdsColumn c : columns) {
                        if (c.name.equals(rs.getString("COLUMN_NAME"))) {
                            Object[] type = type(c);
                            rows.addRow(DatabaseMetaData.bestRowTransaction, c.name, type[0], type[1], type[2], type[3], type[4],
                                    DatabaseMetaData.bestRowNotPseudo);
                        }
                    }
                }
            }
        }
        ctx.result(rows);
        return 0;
    }

    private static int procedures(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@sp_qualifier");
        boolean usePattern = !Boolean.FALSE.equals(a.get("@fUsePattern").value);
        Pattern name = pattern(Procedures.string(a, "@sp_name"), usePattern), owner = pattern(Procedures.string(a, "@sp_owner"), usePattern);
        SimpleResultSet rows = rows("PROCEDURE_QUALIFIER sysname, PROCEDURE_OWNER sysname, PROCEDURE_NAME nvarchar(134), "
                + "NUM_INPUT_PARAMS int, NUM_OUTPUT_PARAMS int, NUM_RESULT_SETS int, REMARKS varchar(254), PROCEDURE_TYPE smallint");
        for (Procedures.Procedure p : sorted(ctx)) {
            // Every procedure is matched and reported under the fixed owner dbo, as
            // sp_sproc_columns below also does. SQL Server reports each procedure's own schema.
            if (name.matcher(p.name()).matches() && owner.matcher("dbo").matches()) {
                // As SQL Server counts them: -1, not known; procedures return values (SQL_PT_FUNCTION 2).
                rows.addRow(ctx.session.database, "dbo", p.name() + ";1", -1, -1, -1, null, 2);
            }
        }
        ctx.result(rows);
        return 0;
    }

    private static List<Procedures.Procedure> sorted(BatchRunner ctx) {
        List<Procedures.Procedure> procedures = new ArrayList<>(ctx.session.server.procedures.values());
        procedures.sort(Comparator.comparing(p -> p.name().toLowerCase(Locale.ROOT)));
        return procedures;
    }

    // sp_sproc_columns: the return value (@RETURN_VALUE, COLUMN_TYPE 5), then the parameters (1 input, 2 output).
    private static int procedureColumns(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@procedure_qualifier");
        boolean usePattern = !Boolean.FALSE.equals(a.get("@fUsePattern").value);
        Pattern name = pattern(Procedures.string(a, "@procedure_name"), usePattern);
        Pattern owner = pattern(Procedures.string(a, "@procedure_owner"), usePattern), column = pattern(Procedures.string(a, "@column_name"), usePattern);
        SimpleResultSet rows = rows("PROCEDURE_QUALIFIER sysname, PROCEDURE_OWNER sysname, PROCEDURE_NAME nvarchar(134), "
                + "COLUMN_NAME sysname, COLUMN_TYPE smallint, DATA_TYPE smallint, TYPE_NAME sysname, PRECISION int, LENGTH int, "
                + "SCALE smallint, RADIX smallint, NULLABLE smallint, REMARKS varchar(254), COLUMN_DEF nvarchar(4000), "
                + "SQL_DATA_TYPE smallint, SQL_DATETIME_SUB smallint, CHAR_OCTET_LENGTH int, ORDINAL_POSITION int, "
                + "IS_NULLABLE varchar(254), SS_DATA_TYPE tinyint");
        for (Procedures.Procedure p : sorted(ctx)) {
            if (!name.matcher(p.name()).matches() || !owner.matcher("dbo").matches()) {
                continue;
            }
            List<Procedures.Param> params = new ArrayList<>(p.params());
            params.add(0, new Procedures.Param("@RETURN_VALUE", "int", null, true));
            for (int k = 0; k < params.size(); k++) {
                Procedures.Param param = params.get(k);
                if (column.matcher(param.name()).matches()) {
                    Object[] type = type((TdsColumn) ctx.typed(param.type(), null)[0]);
                    rows.addRow(ctx.session.database, "dbo", p.name() + ";1", param.name(), k == 0 ? 5 : param.output() ? 2 : 1,
                            type[0], type[1], type[2], type[3], type[4], type[5], k == 0 ? 0 : 1, null, param.defaultValue(),
                            type[6], type[7], type[8], k, k == 0 ? "NO" : "YES", type[9]);
                }
            }
        }
        ctx.result(rows);
        return 0;
    }

    // sp_databases: the databases the stand-in holds, by name (their size unknown: NULL).
    private static int databases(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        SimpleResultSet rows = rows("DATABASE_NAME sysname, DATABASE_SIZE int, REMARKS varchar(254)");
        for (String name : new java.util.TreeMap<>(ctx.session.server.databases).values()) {
            // DATABASE_SIZE is always NULL in this stub, where SQL Server reports each database's
            // size in kilobytes.
            rows.addRow(name, null, null);
        }
        ctx.result(rows);
        return 0;
    }

    // sp_table_privileges, sp_column_privileges (when @column_name is declared): the login is dbo, who owns every table
    // and holds each privilege on it, grantable.
    private static int tablePrivileges(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        qualifier(ctx, a, "@table_qualifier");
        boolean columns = a.containsKey("@column_name");
        boolean usePattern = columns || !Boolean.FALSE.equals(a.get("@fUsePattern").value);
        Pattern column = pattern(columns ? Procedures.string(a, "@column_name") : null, true);
        SimpleResultSet rows = rows("TABLE_QUALIFIER sysname, TABLE_OWNER sysname, TABLE_NAME sysname, "
                + (columns ? "COLUMN_NAME sysname, " : "") + "GRANTOR sysname, GRANTEE sysname, PRIVILEGE varchar(32), IS_GRANTABLE varchar(3)");
        for (String[] t : tables(ctx, Procedures.string(a, "@table_name"), Procedures.string(a, "@table_owner"), usePattern && !columns)) {
            for (TdsColumn c : columns ? columns(ctx, t[0], t[1]) : new TdsColumn[1]) {
                for (String privilege : columns ? new String[] {"INSERT", "REFERENCES", "SELECT", "UPDATE"}
                        : new String[] {"DELETE", "INSERT", "REFERENCES", "SELECT", "UPDATE"}) {
                    if (!columns) {
                        // Each privilege is listed as granted by dbo to dbo and as grantable, for
                        // every matching table and column, without reading any grants. SQL Server
                        // lists only the permissions that were actually granted.
                        rows.addRow(ctx.session.database, t[0], t[1], "dbo", "dbo", privilege, "YES");
                    } else if (column.matcher(c.name).matches()) {
                        rows.addRow(ctx.session.database, t[0], t[1], c.name, "dbo", "dbo", privilege, "YES");
                    }
                }
            }
        }
        ctx.result(rows);
        return 0;
    }

    // sp_datatype_info: the types the stand-in's columns take, by DATA_TYPE (all, or the one asked for).
    private static int dataTypes(BatchRunner ctx, Map<String, BatchRunner.Variable> a, List<Procedures.Arg> extra)
            throws SQLException, IOException {
        int wanted = Procedures.integer(a, "@data_type");
        List<Object[]> types = new ArrayList<>();
        // Only the declarations in TYPES are listed, so types that SQL Server's sp_datatype_info
        // also reports, such as char, varchar, money, datetime and text, never appear here.
        for (String declaration : TYPES) {
            TdsColumn c = (TdsColumn) ctx.typed(declaration, null)[0];
            Object[] type = type(c);
            boolean number = type[5] != null, text = c.isCharacter(), binary = c.type == TdsColumn.BIGBINARY || c.type == TdsColumn.BIGVARBINARY;
            boolean time = c.type == TdsColumn.TIMEN || c.type == TdsColumn.DATETIME2N || c.type == TdsColumn.DATETIMEOFFSETN;
            boolean decimal = c.type == TdsColumn.DECIMALN || c.type == TdsColumn.NUMERICN;
            String prefix = text ? "N'" : binary ? "0x" : c.type == TdsColumn.GUID || c.type == TdsColumn.DATEN || time ? "'" : null;
            String params = decimal ? "precision,scale"
                    : time ? "scale" : (text || binary) && c.length != TdsColumn.PLP ? "max length" : null;
            String name = c.length == TdsColumn.PLP ? c.declaration() : (String) type[1];
            Integer scale = null; // MAXIMUM_SCALE
            if (decimal || time || c.type == TdsColumn.INTN || c.type == TdsColumn.BITN) {
                scale = decimal ? 38 : time ? 7 : 0;
            }
            if (wanted == 0 || wanted == (Integer) type[0]) {
                types.add(new Object[] {name, type[0], c.length == TdsColumn.PLP ? Integer.MAX_VALUE / (text ? 2 : 1) : type[2],
                        prefix, prefix == null || prefix.equals("0x") ? null : "'", params, 1, 0, binary ? 2 : 3,
                        number ? (c.type == TdsColumn.BITN || c.length == 1 && c.type == TdsColumn.INTN ? 1 : 0) : null, 0,
                        number && c.type != TdsColumn.FLTN && c.type != TdsColumn.BITN ? 0 : null, name,
                        scale == null ? null : 0, scale, type[6], type[7], number ? 10 : null, null, 0});
            }
        }
        types.sort(Comparator.comparing((Object[] t) -> (Integer) t[1]).thenComparing(t -> (String) t[0]));
        SimpleResultSet rows = rows("TYPE_NAME sysname, DATA_TYPE smallint, PRECISION int, LITERAL_PREFIX varchar(32), "
                + "LITERAL_SUFFIX varchar(32), CREATE_PARAMS varchar(32), NULLABLE smallint, CASE_SENSITIVE smallint, "
                + "SEARCHABLE smallint, UNSIGNED_ATTRIBUTE smallint, MONEY smallint, AUTO_INCREMENT smallint, "
                + "LOCAL_TYPE_NAME sysname, MINIMUM_SCALE smallint, MAXIMUM_SCALE smallint, SQL_DATA_TYPE smallint, "
                + "SQL_DATETIME_SUB smallint, NUM_PREC_RADIX int, INTERVAL_PRECISION smallint, USERTYPE smallint");
        for (Object[] t : types) {
            rows.addRow(t);
        }
        ctx.result(rows);
        return 0;
    }

    // sp_tablecollations[_90|_100]: colid, name, the TDS collation (5 bytes) and its name, for each column (NULL for non-character ones).
    private static int tableCollations(BatchRunner ctx, String object, String version) throws SQLException, IOException {
        List<TSql.Token> parts = TSql.lex(object);
        String name = Procedures.name(parts), owner = null;
        for (int k = parts.size() - 2; k > 0 && owner == null; k--) {
            owner = parts.get(k - 1).kind() == TSql.WORD || parts.get(k - 1).kind() == TSql.QUOTED ? TSql.unquote(parts.get(k - 1)) : null;
        }
        String[] t = table(ctx, name, owner);
        String suffix = version.isEmpty() ? "" : "_" + version;
        SimpleResultSet rows = rows("colid int, name sysname, tds_collation" + suffix + " varbinary(5), collation" + suffix + " sysname");
        TdsColumn[] columns = columns(ctx, t[0], t[1]);
        for (int k = 0; k < columns.length; k++) {
            boolean character = columns[k].hasCollation();
            rows.addRow(k + 1, columns[k].name, character ? TdsColumn.COLLATION.clone() : null, character ? TdsColumn.COLLATION_NAME : null);
        }
        ctx.result(rows);
        return 0;
    }
}
