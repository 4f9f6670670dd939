/*
 * Answers JDBC metadata questions about a SQL Server connection. Each catalog question becomes a
 * call of a server catalog procedure, or for schemas a query of INFORMATION_SCHEMA.SCHEMATA. The
 * call goes through the inherited runQuery with a metaDataType, the SQL, a column description that
 * describe builds from parallel name and type arrays, and the arguments in placeholder order.
 * getTableTypes and getTypeInfo instead read the raw procedure rows themselves and build their
 * results in memory; getTypeInfo maps each type code through lookupSqlType and orders the rows by
 * the result. Capability questions mostly return constants, while a few depend on the server major
 * version the session reports or on the inherited holdability.
 */
package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.ArrayResultSet;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.ColumnData;
import adobe.sqlserver.jdbc.base.DatabaseMetaDataBase;
import adobe.sqlserver.jdbc.base.RowBuffer;
import adobe.sqlserver.jdbc.base.RowCursor;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * DatabaseMetaData of SQL Server. The catalog is read through the server's catalog procedures
 * (sp_tables, sp_columns, sp_pkeys, sp_fkeys, sp_stored_procedures, sp_sproc_columns,
 * sp_special_columns, sp_statistics, sp_table_privileges, sp_column_privileges, sp_databases,
 * sp_datatype_info); SQLServerImplResultSetDatabaseMetaData rewrites their rows into the JDBC
 * layout by the metaDataType each query is marked with. The type codes the procedures report
 * are turned into the connection's java.sql.Types by lookupSqlType.
 */
public class SQLServerImplDatabaseMetaData extends DatabaseMetaDataBase
{
	/** metaDataType of each catalog query; the row rewriter knows 1, 2, 4, 5, 6, 7, 9, 10, 13, 15, 18, 23, 24 */
	static final int MD_TABLES = 1;
	/**
	 * getTableTypes and getTypeInfo pass metaDataType 0, which is none of these values, and read
	 * the unconverted rows themselves.
	 */
	static final int MD_COLUMNS = 2;
	static final int MD_PRIMARY_KEYS = 3;
	static final int MD_IMPORTED_KEYS = 4;
	static final int MD_PROCEDURES = 5;
	static final int MD_PROCEDURE_COLUMNS = 6;
	static final int MD_BEST_ROW_IDENTIFIER = 7;
	static final int MD_CATALOGS = 8;
	static final int MD_EXPORTED_KEYS = 9;
	static final int MD_CROSS_REFERENCE = 10;
	static final int MD_TABLE_PRIVILEGES = 11;
	static final int MD_COLUMN_PRIVILEGES = 12;
	static final int MD_INDEX_INFO = 13;
	static final int MD_SCHEMAS = 15;
	static final int MD_VERSION_COLUMNS = 18;
	static final int MD_FUNCTIONS = 23;
	static final int MD_FUNCTION_COLUMNS = 24;

	/**
	 * One-letter aliases keep the type arrays short. Each types array below pairs by index with
	 * the names array before it, and every shown pair has equal length, so adding or moving a name
	 * needs the same change in its types array.
	 */
	private static final int S = Types.VARCHAR, I = Types.INTEGER, H = Types.SMALLINT;

	/**
	 * No types array goes with these names: getTables describes all ten columns as VARCHAR inline.
	 */
	private static final String[] TABLES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS",
			"TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };

	private static final String[] COLUMNS_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
			"DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE",
			"REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
			"IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
			"SS_DATA_TYPE" };
	/**
	 * There are 24 codes for the 24 names; the last, SS_DATA_TYPE, is a column beyond those JDBC
	 * defines and is typed SMALLINT.
	 */
	private static final int[] COLUMNS_TYPES = { S, S, S, S, H, S, I, I, H, H, H, S, S, H, H, I, I, S, S, S, S, H, S,
			H };

	private static final String[] KEYS_NAMES = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME",
			"FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE",
			"FK_NAME", "PK_NAME", "DEFERRABILITY" };
	private static final int[] KEYS_TYPES = { S, S, S, S, S, S, S, S, H, H, H, S, S, H };

	private static final String[] PROCEDURE_COLUMNS_NAMES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
			"COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX",
			"NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
			"ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
	private static final int[] PROCEDURE_COLUMNS_TYPES = { S, S, S, S, H, H, S, I, I, H, H, H, S, S, I, I, I, I, S,
			S };

	private static final String[] FUNCTION_COLUMNS_NAMES = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME",
			"COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX",
			"NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
	private static final int[] FUNCTION_COLUMNS_TYPES = { S, S, S, S, H, H, S, I, I, H, H, H, S, I, I, S, S };

	private static final String[] ROW_IDENTIFIER_NAMES = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
			"COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
	private static final int[] ROW_IDENTIFIER_TYPES = { H, S, H, S, I, I, H, H };

	private static final String[] TYPE_INFO_NAMES = { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX",
			"LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE",
			"FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE",
			"SQL_DATETIME_SUB", "NUM_PREC_RADIX" };
	/**
	 * BOOLEAN alias, used for the four flag columns of TYPE_INFO_TYPES and for NON_UNIQUE in
	 * getIndexInfo.
	 */
	private static final int B = Types.BOOLEAN;
	/**
	 * Index i is the type of TYPE_INFO_NAMES[i]; getTypeInfo fills its ColumnData fields following
	 * this column order.
	 */
	private static final int[] TYPE_INFO_TYPES = { S, H, I, S, S, S, H, B, H, B, B, B, S, H, H, I, I, I };

	/**
	 * Holds no state of its own; every method works through the inherited connection and
	 * implConnection fields.
	 */
	public SQLServerImplDatabaseMetaData()
	{
	}

	/**
	 * Every server-specific read (session versions, fetch flags, XML type) goes through this cast,
	 * so it throws ClassCastException unless implConnection is a SQLServerImplConnection.
	 */
	private SQLServerImplConnection sqlServer()
	{
		return (SQLServerImplConnection) implConnection;
	}

	/**
	 * The java.sql.Types code of a type the catalog procedures report as dataType (an ODBC type
	 * code, SQL Server's own for its newer types) named typeName ("int identity", "nvarchar",
	 * ...): as the connection describes a result column of that type. Old servers report the date
	 * and time types of SQL Server 2008 as nvarchar; their names tell them apart.
	 */
	static short lookupSqlType(short dataType, String typeName, SQLServerImplConnection connection)
	{
		// Read once per call; it decides for every national type (nchar, nvarchar, sysname, ntext,
		// and datetimeoffset when that is not read as a timestamp) whether the plain character
		// code is reported instead.
		boolean nationalAsChar = connection.connection.describeNationalAsChar();
		// A null name becomes empty, so no name test can match and only dataType decides.
		String name = typeName == null ? "" : typeName.trim().toLowerCase();
		int end = 0;
		// Keeps the leading run of letters, digits and underscores: "int identity" becomes "int",
		// and " DateTime2 " becomes "datetime2" after the trim and lowercasing.
		while (end < name.length() && (Character.isLetterOrDigit(name.charAt(end)) || name.charAt(end) == '_'))
			end++;
		name = name.substring(0, end);

		// The date and time name tests come before the national-character tests on purpose. An old
		// server reports date as nvarchar with code -9, and only because the name "date" matches
		// here does it map to DATE rather than NVARCHAR.
		if (name.equals("date"))
			return Types.DATE;
		// Matches by name or by code -154; the connection's fetchTimeAsTime chooses between TIME
		// and TIMESTAMP.
		if (name.equals("time") || dataType == -154)
			return (short) (connection.fetchTimeAsTime ? Types.TIME : Types.TIMESTAMP);
		if (name.equals("datetime2"))
			return Types.TIMESTAMP;
		// When fetchDatetimeOffsetAsTimestamp is not set, the value is described as a string type,
		// VARCHAR or NVARCHAR by the national flag.
		if (name.equals("datetimeoffset") || dataType == -155)
		{
			if (connection.fetchDatetimeOffsetAsTimestamp)
				return Types.TIMESTAMP;
			return (short) (nationalAsChar ? Types.VARCHAR : Types.NVARCHAR);
		}
		// The connection's xmlDescribeType is returned as it is, so the setting that shapes result
		// columns shapes this answer too.
		if (name.equals("xml") || dataType == -152)
			return connection.xmlDescribeType;
		if (name.equals("sql_variant") || dataType == -150)
			return Types.VARCHAR;
		// Matches by name or code -11, and maps to CHAR whatever the national flag says.
		if (name.equals("uniqueidentifier") || dataType == -11)
			return Types.CHAR;
		if (name.equals("nchar") || dataType == -8)
			return (short) (nationalAsChar ? Types.CHAR : Types.NCHAR);
		// sysname is treated like nvarchar, so with the flag off a column of type sysname reports
		// NVARCHAR.
		if (name.equals("nvarchar") || name.equals("sysname") || dataType == -9)
			return (short) (nationalAsChar ? Types.VARCHAR : Types.NVARCHAR);
		if (name.equals("ntext") || dataType == -10)
			return (short) (nationalAsChar ? Types.LONGVARCHAR : Types.LONGNVARCHAR);
		// Reached only when no name or code test above matched. Codes 9, 10 and 11 become DATE,
		// TIME and TIMESTAMP, and any other code passes through unchanged; for example "int" with
		// code 4 stays 4, which is INTEGER.
		switch (dataType)
		{
		case 9:
			return Types.DATE;
		case 10:
			return Types.TIME;
		case 11:
			return Types.TIMESTAMP;
		default:
			return dataType;
		}
	}

	// ------------------------------------------------------------------ the server

	@Override
	public String getDatabaseProductName() throws SQLException
	{
		return "Microsoft SQL Server";
	}

	/**
	 * major.minor of the server, as its login acknowledgement gave them.
	 */
	@Override
	public String getDatabaseProductVersion() throws SQLException
	{
		// Minor is read once and used for both the padding test and the text, so it is padded to
		// two digits: major 10 with minor 5 gives "10.05", and with minor 50 gives "10.50".
		int minor = getDatabaseMinorVersion();
		return getDatabaseMajorVersion() + "." + (minor < 10 ? "0" : "") + minor;
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException
	{
		// Also decides the SQL of getSchemas and whether snapshot isolation is reported as
		// supported.
		return sqlServer().tdsSession.getDatabaseMajorVersion();
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException
	{
		return sqlServer().tdsSession.getDatabaseMinorVersion();
	}

	/**
	 * The login name the session runs under (for integrated logins too).
	 */
	@Override
	public String getUserName() throws SQLException
	{
		return connection.getCurrentUser();
	}

	// ------------------------------------------------------------------ catalog

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException
	{
		// A null types array sends null, which leaves the type filter to the procedure; an empty
		// array sends an empty string.
		String typeList = null;
		if (types != null)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < types.length; i++)
			{
				if (i > 0)
					sb.append(',');
				// Each type is quoted with embedded quotes doubled, so {"TABLE", "it's"} becomes
				// 'TABLE','it''s'.
				sb.append('\'').append(types[i].replace("'", "''")).append('\'');
			}
			typeList = sb.toString();
		}
		// Arguments follow the procedure's order (table, schema, catalog, types), not the JDBC
		// order. Only the table pattern has its null replaced by "%"; schema and catalog pass
		// through as given.
		return runQuery(MD_TABLES, "{call sp_tables(?, ?, ?, ?)}",
				describe(TABLES_NAMES, new int[] { S, S, S, S, S, S, S, S, S, S }), pattern(tableNamePattern), schemaPattern,
				catalog, typeList);
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException
	{
		// The column pattern goes through without pattern(), so null reaches the procedure as
		// null. The trailing 3 is the same last argument given to sp_sproc_columns and
		// sp_special_columns.
		return runQuery(MD_COLUMNS, "{call sp_columns(?, ?, ?, ?, ?)}", describe(COLUMNS_NAMES, COLUMNS_TYPES),
				pattern(tableNamePattern), schemaPattern, catalog, columnNamePattern, Integer.valueOf(3));
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		// Names here are exact and not patterns, so none goes through pattern() and null is passed
		// as null.
		return runQuery(MD_PRIMARY_KEYS, "{call sp_pkeys(?, ?, ?)}",
				describe(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" },
						new int[] { S, S, S, S, H, S }), table, schema, catalog);
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
	{
		// sp_fkeys takes the primary-key table in its first three arguments and the foreign-key
		// table in its last three, as getCrossReference shows. Here the primary-key side is left
		// null and the given table fills the foreign-key side.
		return runQuery(MD_IMPORTED_KEYS, "{call sp_fkeys(?, ?, ?, ?, ?, ?)}", describe(KEYS_NAMES, KEYS_TYPES), null,
				null, null, table, schema, catalog);
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		// The mirror of getImportedKeys: the given table is the primary-key side and the
		// foreign-key side is left null.
		return runQuery(MD_EXPORTED_KEYS, "{call sp_fkeys(?, ?, ?, ?, ?, ?)}", describe(KEYS_NAMES, KEYS_TYPES), table,
				schema, catalog, null, null, null);
	}

	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		// Both sides are given, parent first, matching the procedure's argument order.
		return runQuery(MD_CROSS_REFERENCE, "{call sp_fkeys(?, ?, ?, ?, ?, ?)}", describe(KEYS_NAMES, KEYS_TYPES),
				parentTable, parentSchema, parentCatalog, foreignTable, foreignSchema, foreignCatalog);
	}

	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
			throws SQLException
	{
		// Only the procedure name pattern defaults to "%"; schemaPattern and catalog pass through
		// as given.
		return runQuery(MD_PROCEDURES, "{call sp_stored_procedures(?, ?, ?)}",
				describe(new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "NUM_INPUT_PARAMS",
						"NUM_OUTPUT_PARAMS", "NUM_RESULT_SETS", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" },
						new int[] { S, S, S, I, I, I, S, H, S }), pattern(procedureNamePattern), schemaPattern, catalog);
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException
	{
		return runQuery(MD_PROCEDURE_COLUMNS, "{call sp_sproc_columns(?, ?, ?, ?, ?)}",
				describe(PROCEDURE_COLUMNS_NAMES, PROCEDURE_COLUMNS_TYPES), pattern(procedureNamePattern),
				schemaPattern, catalog, columnNamePattern, Integer.valueOf(3));
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
			throws SQLException
	{
		// The same procedure as getProcedures. The two are told apart only by metaDataType 23
		// instead of 5 and by this shorter description, which is what the row rewriter goes by.
		return runQuery(MD_FUNCTIONS, "{call sp_stored_procedures(?, ?, ?)}",
				describe(new String[] { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE",
						"SPECIFIC_NAME" }, new int[] { S, S, S, S, H, S }), pattern(functionNamePattern), schemaPattern,
				catalog);
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
			String columnNamePattern) throws SQLException
	{
		// The same procedure and arguments as getProcedureColumns, differing in metaDataType and
		// in a description without the COLUMN_DEF and SQL_DATA_TYPE columns.
		return runQuery(MD_FUNCTION_COLUMNS, "{call sp_sproc_columns(?, ?, ?, ?, ?)}",
				describe(FUNCTION_COLUMNS_NAMES, FUNCTION_COLUMNS_TYPES), pattern(functionNamePattern), schemaPattern,
				catalog, columnNamePattern, Integer.valueOf(3));
	}

	/**
	 * scope bestRowTemporary asks for the columns valid on the current row only ('C'), the others
	 * for those valid for the transaction ('T').
	 */
	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
			throws SQLException
	{
		// "R" here against "V" in getVersionColumns selects the kind of special column. Any scope
		// other than bestRowTemporary (such as bestRowSession) sends "T", and nullable true sends
		// "U", otherwise "O".
		return runQuery(MD_BEST_ROW_IDENTIFIER, "{call sp_special_columns(?, ?, ?, ?, ?, ?, ?)}",
				describe(ROW_IDENTIFIER_NAMES, ROW_IDENTIFIER_TYPES), table, schema, catalog, "R",
				scope == DatabaseMetaData.bestRowTemporary ? "C" : "T", nullable ? "U" : "O", Integer.valueOf(3));
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
	{
		// Scope and nullability are fixed at "T" and "U" whatever the table.
		return runQuery(MD_VERSION_COLUMNS, "{call sp_special_columns(?, ?, ?, ?, ?, ?, ?)}",
				describe(ROW_IDENTIFIER_NAMES, ROW_IDENTIFIER_TYPES), table, schema, catalog, "V", "T", "U",
				Integer.valueOf(3));
	}

	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException
	{
		// The fourth argument "%" is the same all-names pattern pattern() uses. unique true sends
		// "Y", otherwise "N"; approximate true sends "Q", otherwise "E".
		return runQuery(MD_INDEX_INFO, "{call sp_statistics(?, ?, ?, ?, ?, ?)}",
				describe(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER",
						"INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES",
						"FILTER_CONDITION" }, new int[] { S, S, S, B, S, S, H, H, S, S, I, I, S }), table, schema,
				catalog, "%", unique ? "Y" : "N", approximate ? "Q" : "E");
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException
	{
		// The table pattern defaults to "%", while schemaPattern is passed as given, null
		// included.
		return runQuery(MD_TABLE_PRIVILEGES, "{call sp_table_privileges(?, ?, ?)}",
				describe(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE",
						"IS_GRANTABLE" }, new int[] { S, S, S, S, S, S, S }), pattern(tableNamePattern), schemaPattern,
				catalog);
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
			throws SQLException
	{
		// table is an exact name; only the column argument is a pattern, passed as given.
		return runQuery(MD_COLUMN_PRIVILEGES, "{call sp_column_privileges(?, ?, ?, ?)}",
				describe(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE",
						"PRIVILEGE", "IS_GRANTABLE" }, new int[] { S, S, S, S, S, S, S, S }), table, schema, catalog,
				columnNamePattern);
	}

	@Override
	public ResultSet getCatalogs() throws SQLException
	{
		// Takes no arguments; the description names the single TABLE_CAT column.
		return runQuery(MD_CATALOGS, "{call sp_databases}", describe(new String[] { "TABLE_CAT" }, new int[] { S }));
	}

	@Override
	public ResultSet getSchemas() throws SQLException
	{
		// Both filters are null: every schema name matches "%" and no catalog condition applies.
		return getSchemas(null, null);
	}

	/**
	 * The schemas of the current database (the catalog given must be it). Servers before SQL
	 * Server 2005 list the owners of each database, catalog first.
	 */
	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		// The major version picks the SQL: below 9 one text, from 9 on another with the columns
		// aliased and in description order.
		String sql = getDatabaseMajorVersion() < 9
				? "SELECT CATALOG_NAME, SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA"
						+ " WHERE SCHEMA_NAME LIKE ? AND CATALOG_NAME = COALESCE(?, CATALOG_NAME) ORDER BY SCHEMA_NAME"
				: "SELECT SCHEMA_NAME AS TABLE_SCHEM, CATALOG_NAME AS TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA"
						+ " WHERE SCHEMA_NAME LIKE ? AND CATALOG_NAME = COALESCE(?, CATALOG_NAME) ORDER BY SCHEMA_NAME";
		// Arguments are the schema pattern (null gives "%") and then the catalog. A null catalog
		// makes COALESCE compare CATALOG_NAME with itself, so the catalog condition passes for
		// every row with a non-null catalog name.
		return runQuery(MD_SCHEMAS, sql, describe(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, new int[] { S, S }),
				pattern(schemaPattern), catalog);
	}

	/**
	 * The table types sp_tables lists when asked for '%' types with empty names.
	 */
	@Override
	public ResultSet getTableTypes() throws SQLException
	{
		ArrayList<BaseData> rows = new ArrayList<BaseData>();
		// No description is passed, so the rows come back as the procedure returns them. The last
		// argument, "%", asks for every table type.
		ResultSet rs = runQuery(0, "{call sp_tables(?, ?, ?, ?)}", null, "", "", "", "%");
		try
		{
			while (rs.next())
			{
				// Each procedure row gives one value, taken from its fourth column, and becomes
				// one row of the result.
				BaseData type = implConnection.createDataValue(10, TypeInfoImpl.INSTANCE);
				type.setString(rs.getString(4));
				rows.add(type);
			}
		}
		finally
		{
			// Closed in finally so that the procedure's result set is released even when reading a
			// row throws.
			rs.close();
		}
		// The rows are already copied, so the returned result set does not depend on the closed
		// procedure result.
		return createResultSet(new ArrayResultSet(rows.toArray(), 0, implConnection),
				describe(new String[] { "TABLE_TYPE" }, new int[] { S }));
	}

	/**
	 * The types sp_datatype_info lists, their type codes as the connection describes them, in the
	 * order of those codes (the server's order kept among types of one code).
	 */
	@Override
	public ResultSet getTypeInfo() throws SQLException
	{
		ArrayList<ColumnData> types = new ArrayList<ColumnData>();
		// Raw rows again, with metaDataType 0 and no description; the 0 and 3 arguments are passed
		// as the only parameters.
		ResultSet rs = runQuery(0, "{call sp_datatype_info(?, ?)}", null, Integer.valueOf(0), Integer.valueOf(3));
		try
		{
			while (rs.next())
			{
				ColumnData row = new ColumnData();
				// The name is read before the code because lookupSqlType needs both, the code from
				// the second column.
				row.firstText = rs.getString(1);
				row.firstCode = Short.valueOf(lookupSqlType(rs.getShort(2), row.firstText, sqlServer()));
				// Nullable numeric and flag columns go through the helpers so that SQL NULL stays
				// null rather than becoming 0 or false.
				row.firstNumber = intOrNull(rs, 3);
				row.secondText = rs.getString(4);
				row.thirdText = rs.getString(5);
				row.fourthText = rs.getString(6);
				row.secondCode = shortOrNull(rs, 7);
				row.firstFlag = flagOrNull(rs, 8);
				row.thirdCode = shortOrNull(rs, 9);
				row.secondFlag = flagOrNull(rs, 10);
				row.thirdFlag = flagOrNull(rs, 11);
				row.fourthFlag = flagOrNull(rs, 12);
				row.fifthText = rs.getString(13);
				row.fourthCode = shortOrNull(rs, 14);
				row.fifthCode = shortOrNull(rs, 15);
				row.secondNumber = intOrNull(rs, 18);
				// A stable insertion sort. It walks back while the previous code is greater, so
				// equal codes keep their server order: with codes -9 and 4 already held, a new -9
				// stops behind the first -9, giving -9, -9, 4.
				int at = types.size();
				while (at > 0 && types.get(at - 1).firstCode.shortValue() > row.firstCode.shortValue())
					at--;
				types.add(at, row);
			}
		}
		finally
		{
			rs.close();
		}
		// Rows are copied into the buffer in sorted order, and the cursor over it is described
		// with the type-info columns.
		RowBuffer buffer = new RowBuffer();
		for (ColumnData row : types)
			buffer.addRow(row);
		return createResultSet(new RowCursor(buffer), describe(TYPE_INFO_NAMES, TYPE_INFO_TYPES));
	}

	private static Integer intOrNull(ResultSet rs, int column) throws SQLException
	{
		// wasNull reports only on the last getter call, so it must follow the read of this same
		// column; a NULL read as 0 is then returned as null.
		int value = rs.getInt(column);
		return rs.wasNull() ? null : Integer.valueOf(value);
	}

	private static Short shortOrNull(ResultSet rs, int column) throws SQLException
	{
		short value = rs.getShort(column);
		return rs.wasNull() ? null : Short.valueOf(value);
	}

	private static Boolean flagOrNull(ResultSet rs, int column) throws SQLException
	{
		boolean value = rs.getBoolean(column);
		return rs.wasNull() ? null : Boolean.valueOf(value);
	}

	/**
	 * A name pattern the procedures need: null matches every name.
	 */
	private static String pattern(String namePattern)
	{
		// Only null is replaced; an empty string passes through as given and is not widened to
		// "%".
		return namePattern == null ? "%" : namePattern;
	}

	/**
	 * SQL Server has no user-defined types of the kinds JDBC lists here (STRUCT, DISTINCT), no
	 * type or table hierarchies and no pseudo columns: these results have no rows.
	 */
	private ResultSet noRows(String[] names, int[] types) throws SQLException
	{
		// An empty row array with a count of 0, described with the given columns so that callers
		// can still read the metadata of the columns.
		return createResultSet(new ArrayResultSet(new Object[0], 0, implConnection), describe(names, types));
	}

	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
			throws SQLException
	{
		return noRows(new String[] { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS",
				"BASE_TYPE" }, new int[] { S, S, S, S, I, S, H });
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
	{
		return noRows(new String[] { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM",
				"SUPERTYPE_NAME" }, new int[] { S, S, S, S, S, S });
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException
	{
		return noRows(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME" },
				new int[] { S, S, S, S });
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
			String attributeNamePattern) throws SQLException
	{
		return noRows(new String[] { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME",
				"ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE",
				"SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG",
				"SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" },
				new int[] { S, S, S, S, I, S, I, I, I, I, S, S, I, I, I, I, S, S, S, S, H });
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException
	{
		return noRows(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
				"COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH",
				"IS_NULLABLE" }, new int[] { S, S, S, S, I, I, I, I, S, S, I, S });
	}

	// ------------------------------------------------------------------ the SQL dialect
	@Override
	public boolean allProceduresAreCallable() throws SQLException
	{
		return true;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException
	{
		return true;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException
	{
		return false;
	}

	/**
	 * NULL sorts before every value.
	 */
	@Override
	public boolean nullsAreSortedLow() throws SQLException
	{
		return true;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException
	{
		return false;
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException
	{
		return false;
	}

	/**
	 * Names are compared by the database's collation, case-insensitive by default, and kept as written.
	 */
	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
	{
		return true;
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException
	{
		return "\"";
	}

	/**
	 * Reserved words of Transact-SQL that SQL:2003 does not reserve.
	 */
	@Override
	public String getSQLKeywords() throws SQLException
	{
		return "BACKUP,BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINS,CONTAINSTABLE,DATABASE,DBCC,DENY,"
				+ "DISK,DISTRIBUTED,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,FREETEXTTABLE,HOLDLOCK,IDENTITY_INSERT,"
				+ "IDENTITYCOL,IF,KILL,LINENO,LOAD,MERGE,NOCHECK,NONCLUSTERED,OFF,OFFSETS,OPENDATASOURCE,OPENQUERY,"
				+ "OPENROWSET,OPENXML,PERCENT,PIVOT,PLAN,PRINT,PROC,RAISERROR,READTEXT,RECONFIGURE,REPLICATION,RESTORE,"
				+ "REVERT,ROWCOUNT,ROWGUIDCOL,RULE,SAVE,SECURITYAUDIT,SETUSER,SHUTDOWN,STATISTICS,TABLESAMPLE,TEXTSIZE,"
				+ "TOP,TRAN,TRUNCATE,TSEQUAL,UNPIVOT,UPDATETEXT,USE,WAITFOR,WHILE,WRITETEXT";
	}

	/**
	 * The functions of the {fn} escape the server knows.
	 */
	@Override
	public String getNumericFunctions() throws SQLException
	{
		return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
	}

	@Override
	public String getStringFunctions() throws SQLException
	{
		return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
	}

	@Override
	public String getSystemFunctions() throws SQLException
	{
		return "DATABASE,IFNULL,USER";
	}

	@Override
	public String getTimeDateFunctions() throws SQLException
	{
		return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
	}

	/**
	 * The catalog procedures take '\\' before a wildcard meant as itself.
	 */
	@Override
	public String getSearchStringEscape() throws SQLException
	{
		return "\\";
	}

	@Override
	public String getExtraNameCharacters() throws SQLException
	{
		return "$#@";
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException
	{
		return true;
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException
	{
		return true;
	}

	/**
	 * {fn CONVERT(value, type)} is sent to the server, which converts.
	 */
	@Override
	public boolean supportsConvert() throws SQLException
	{
		return true;
	}

	/**
	 * Between the types CONVERT knows: not ARRAY, STRUCT, REF, DATALINK, JAVA_OBJECT, DISTINCT, ROWID, NULL, OTHER.
	 */
	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException
	{
		return isConvertible(fromType) && isConvertible(toType);
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsGroupBy() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException
	{
		return true;
	}

	@Override
	public String getSchemaTerm() throws SQLException
	{
		return "schema";
	}

	@Override
	public String getProcedureTerm() throws SQLException
	{
		return "stored procedure";
	}

	@Override
	public String getCatalogTerm() throws SQLException
	{
		return "database";
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException
	{
		return true;
	}

	@Override
	public String getCatalogSeparator() throws SQLException
	{
		return ".";
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
	{
		return true;
	}

	/**
	 * Statement.setCursorName keeps no name, so WHERE CURRENT OF has no cursor to name.
	 */
	@Override
	public boolean supportsPositionedDelete() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsUnion() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException
	{
		// Follows the holdability the base class reports, so the answer changes with that setting
		// rather than being fixed here.
		return getResultSetHoldability() == ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException
	{
		return true;
	}

	/**
	 * Limits of SQL Server (0: none, or none known).
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException
	{
		return 128;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException
	{
		return 16;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException
	{
		return 4096;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException
	{
		return 1024;
	}

	@Override
	public int getMaxConnections() throws SQLException
	{
		return 32767;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException
	{
		return 128;
	}

	@Override
	public int getMaxIndexLength() throws SQLException
	{
		return 900;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException
	{
		return 128;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException
	{
		return 128;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException
	{
		return 128;
	}

	@Override
	public int getMaxRowSize() throws SQLException
	{
		return 8060;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		return false;
	}

	@Override
	public int getMaxStatementLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException
	{
		return 128;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException
	{
		return 256;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException
	{
		return 128;
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		// Every level not listed, including 0 (TRANSACTION_NONE) and any unknown value, is
		// unsupported.
		switch (level)
		{
		case Connection.TRANSACTION_READ_UNCOMMITTED:
		case Connection.TRANSACTION_READ_COMMITTED:
		case Connection.TRANSACTION_REPEATABLE_READ:
		case Connection.TRANSACTION_SERIALIZABLE:
			return true;
		case 16: // snapshot
			// True only when the session reports a major version of at least 9.
			return getDatabaseMajorVersion() >= 9;
		default:
			return false;
		}
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException
	{
		return false;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException
	{
		return false;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException
	{
		return false;
	}

	/**
	 * Forward-only results are read as they come; the scrollable ones through server cursors (static for insensitive, keyset for sensitive).
	 */
	@Override
	public boolean supportsResultSetType(int type) throws SQLException
	{
		// Any other int, such as an unknown constant, returns false, and
		// supportsResultSetConcurrency then refuses it as well.
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE
				|| type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	/**
	 * A static cursor cannot be updated.
	 */
	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		if (!supportsResultSetType(type))
			return false;
		// For example, forward-only with CONCUR_UPDATABLE is true, scroll-sensitive with
		// CONCUR_UPDATABLE is true, and scroll-insensitive with CONCUR_UPDATABLE is false.
		return concurrency == ResultSet.CONCUR_READ_ONLY
				|| (concurrency == ResultSet.CONCUR_UPDATABLE && type != ResultSet.TYPE_SCROLL_INSENSITIVE);
	}

	/**
	 * A keyset cursor reads each row again when it is fetched: changes to its rows show, rows added do not.
	 */
	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException
	{
		// Only the keyset (scroll-sensitive) type answers true; forward-only and
		// scroll-insensitive answer false. The same rule holds for the delete and
		// others-visibility methods below.
		return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException
	{
		return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException
	{
		// False for every type, since new rows never join a keyset.
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException
	{
		return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException
	{
		return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException
	{
		// False for every type: a changed row is read again, not flagged.
		return false;
	}

	/**
	 * A row deleted under a keyset cursor is fetched as a hole.
	 */
	@Override
	public boolean deletesAreDetected(int type) throws SQLException
	{
		return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		return true;
	}

	/**
	 * The default branch makes every code not listed count as convertible, including ints that are
	 * not Types constants at all; so supportsConvert(INTEGER, VARCHAR) is true and
	 * supportsConvert(VARCHAR, ARRAY) is false.
	 */
	private static boolean isConvertible(int type)
	{
		switch (type)
		{
		case Types.ARRAY:
		case Types.STRUCT:
		case Types.REF:
		case Types.DATALINK:
		case Types.JAVA_OBJECT:
		case Types.DISTINCT:
		case Types.ROWID:
		case Types.NULL:
		case Types.OTHER:
			return false;
		default:
			return true;
		}
	}
}
