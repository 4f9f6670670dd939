// Stand-in for SQL Server (test support, not part of the driver): describe and catalog procedures over H2's metadata.
package standin.sqlserver;

import java.io.IOException;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.h2.tools.SimpleResultSet;

/**
 * The system procedures that describe statements and the database, answered from H2's metadata in
 * the column layout SQL Server documents for each (only the columns that layout has, in its
 * order). A statement is described by preparing it on H2: the result columns and parameter types
 * H2 reports are mapped to SQL Server's types as the stand-in sends them ({@link TdsColumn}).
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
    }

    /** An empty result of the given columns: "name type, ..." with type bit, tinyint, smallint, int, sysname, nvarchar(n) or varbinary(n). */
    static SimpleResultSet rows(String columns) {
        SimpleResultSet rows = new SimpleResultSet();
        for (String column : columns.split(",")) {
            String[] c = column.trim().split(" ");
            int n = c[1].contains("(") ? Integer.parseInt(c[1].replaceAll("[^0-9]", "")) : 0;
            switch (c[1].replaceAll("\\(.*", "")) {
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

    /** Variables for a declaration list (sp_executesql's @params form), without values. */
    private static Map<String, BatchRunner.Variable> declared(String declarations) throws ServerError {
        Map<String, BatchRunner.Variable> variables = BatchRunner.variables();
        if (declarations != null) {
            for (Procedures.Param p : Procedures.params(declarations, TSql.lex(declarations))) {
                variables.put(p.name(), new BatchRunner.Variable(p.type(), null));
            }
        }
        return variables;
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
        BatchRunner runner = new BatchRunner(ctx.session, ctx.out, declared(declarations), TokenWriter.DONEINPROC, false);
        boolean browsing = browse != null && browse > 0;
        for (TSql.Statement st : runner.statements(tsql)) {
            boolean output = st.kind().equals("INSERT") && st.tokens().stream().anyMatch(t -> t.is("OUTPUT"));
            if (!st.kind().equals("SELECT") && !output) {
                continue;
            }
            try (PreparedStatement ps = runner.prepare(runner.h2Sql(st))) {
                ResultSetMetaData md = ps.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    TdsColumn c = TdsColumn.of(md, i, true);
                    boolean table = !md.getTableName(i).isEmpty(), character = c.isCharacter();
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
     * declare, typed as H2 types its place in the statement; an argument of EXEC takes the type of
     * the procedure's parameter (and the status variable of EXEC @p = ... is an int output).
     */
    private static int describeUndeclaredParameters(BatchRunner ctx, String tsql, String declarations)
            throws SQLException, IOException {
        Map<String, BatchRunner.Variable> variables = declared(declarations);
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
        for (String name : undeclared) {
            Object[] p = found.get(name);
            if (p == null) {
                throw new ServerError(11508, 16, "The undeclared parameter '" + name + "' is used in a place whose type "
                        + "cannot be deduced.");
            }
            TdsColumn c = (TdsColumn) p[0];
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
}
