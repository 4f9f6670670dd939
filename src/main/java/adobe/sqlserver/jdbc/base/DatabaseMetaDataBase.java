package adobe.sqlserver.jdbc.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The driver side of DatabaseMetaData. It answers what the JDBC connection and the driver know
 * themselves; the database's subclass answers the rest: its SQL dialect and its catalog, which
 * it reads with catalog queries (runQuery) whose rows are rewritten into the JDBC layout by the
 * statement's result set of the catalog kind (metaDataType). BaseDatabaseMetaData hands every
 * call of the application here.
 */
public abstract class DatabaseMetaDataBase implements DatabaseMetaData
{
	protected BaseConnection connection;
	protected AbstractConnection implConnection;

	/**
	 * Joins this object to its JDBC connection; BaseDatabaseMetaData calls it once.
	 */
	public void initialize(BaseConnection connection)
	{
		this.connection = connection;
		this.implConnection = connection.implConnection;
	}

	// ------------------------------------------------------------------ catalog queries

	/**
	 * A description of the JDBC columns of a catalog result: one name and java.sql.Types code
	 * each.
	 */
	protected static ResultSetDescription describe(String[] names, int[] types)
	{
		ResultSetDescription description = new ResultSetDescription();
		for (int i = 0; i < names.length; i++)
		{
			ResultColumnMeta column = new ResultColumnMeta();
			column.name = names[i];
			column.label = names[i];
			column.setSqlType(types[i]);
			column.typeName = typeName(types[i]);
			column.typeInfo = TypeInfoImpl.INSTANCE;
			column.readOnly = true;
			column.searchable = 0;
			column.nullable = DatabaseMetaData.columnNullableUnknown;
			switch (types[i])
			{
			case Types.SMALLINT:
				column.precision = 5;
				column.displaySize = 6;
				column.signed = true;
				break;
			case Types.INTEGER:
				column.precision = 10;
				column.displaySize = 11;
				column.signed = true;
				break;
			case Types.BOOLEAN:
				column.precision = 1;
				column.displaySize = 5;
				break;
			default:
				column.precision = 128;
				column.displaySize = 128;
				break;
			}
			description.addColumn(column);
		}
		return description;
	}

	private static String typeName(int type)
	{
		switch (type)
		{
		case Types.SMALLINT:
			return "smallint";
		case Types.INTEGER:
			return "int";
		case Types.BOOLEAN:
			return "bit";
		default:
			return "nvarchar";
		}
	}

	/**
	 * Runs a catalog query: sql with the given values as its parameters (null as SQL NULL),
	 * marked as catalog query metaDataType, its result described by columns. The statement
	 * closes with its result set.
	 */
	protected ResultSet runQuery(int metaDataType, String sql, ResultSetDescription columns, Object... params)
			throws SQLException
	{
		BasePreparedStatement statement = DriverSupport.classCreator.createPreparedStatement(connection, sql,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT, false,
				columns, null);
		try
		{
			StatementBase implStatement = statement.implStatement;
			implStatement.initFactories(metaDataType, implStatement.metadataFactory, implStatement.fetchPolicy);
			setParameters(statement, params);
			statement.closeOnCompletion();
			return statement.executeQuery();
		}
		catch (SQLException e)
		{
			statement.close();
			throw e;
		}
	}

	private static void setParameters(PreparedStatement statement, Object[] params) throws SQLException
	{
		for (int i = 0; i < params.length; i++)
		{
			if (params[i] == null)
				statement.setNull(i + 1, Types.NVARCHAR);
			else if (params[i] instanceof Integer)
				statement.setInt(i + 1, ((Integer) params[i]).intValue());
			else
				statement.setString(i + 1, params[i].toString());
		}
	}

	/**
	 * A result set over rows the driver holds (a RowCursor, ColumnMetaDataCursor or
	 * ArrayResultSet), described by columns.
	 */
	protected ResultSet createResultSet(ResultSetBase rows, ResultSetDescription columns) throws SQLException
	{
		BaseStatement statement = (BaseStatement) connection.createStatement();
		statement.closeOnCompletion();
		return DriverSupport.classCreator.createResultSet(statement, columns, rows);
	}

	// ------------------------------------------------------------------ the connection and the driver

	@Override
	public Connection getConnection() throws SQLException
	{
		return connection;
	}

	@Override
	public String getURL() throws SQLException
	{
		String port = connection.connectProps.get("portNumber");
		return BaseURLParser.getPrefix(connection.driverName) + connection.connectProps.get("serverName")
				+ (port != null && port.length() > 0 ? ":" + port : "");
	}

	@Override
	public String getDriverName() throws SQLException
	{
		return connection.driverName;
	}

	@Override
	public String getDriverVersion() throws SQLException
	{
		return BaseDriver.MAJOR_VERSION + "." + BaseDriver.MINOR_VERSION;
	}

	@Override
	public int getDriverMajorVersion()
	{
		return BaseDriver.MAJOR_VERSION;
	}

	@Override
	public int getDriverMinorVersion()
	{
		return BaseDriver.MINOR_VERSION;
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException
	{
		return 4;
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException
	{
		return 2;
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		return connection.isReadOnly();
	}

	@Override
	public boolean usesLocalFiles() throws SQLException
	{
		return false;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException
	{
		return implConnection.supportsSavepoints();
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException
	{
		return implConnection.supportsNamedParameters();
	}

	/**
	 * Whether a statement's earlier results stay open once getMoreResults moves on.
	 */
	@Override
	public boolean supportsMultipleOpenResults() throws SQLException
	{
		return implConnection.supportsMultipleResults();
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException
	{
		return implConnection.supportsGetGeneratedKeys();
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException
	{
		return implConnection.supportsStatementPooling();
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		return implConnection.getResultSetHoldability();
	}

	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException
	{
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException
	{
		return implConnection.getTransactionIsolation();
	}

	@Override
	public boolean supportsTransactions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException
	{
		return true;
	}

	/**
	 * The SQLStates of the driver's messages are those of SQL:2003 (and the X/Open CLI they come
	 * from).
	 */
	@Override
	public int getSQLStateType() throws SQLException
	{
		return DatabaseMetaData.sqlStateSQL;
	}

	/**
	 * Changes to a Clob or Blob go to the driver's copy of the value.
	 */
	@Override
	public boolean locatorsUpdateCopy() throws SQLException
	{
		return true;
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		return false;
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		return false;
	}

	/**
	 * Client info stays with the connection (Connection.setClientInfo): no property is passed to
	 * the database, so none is listed.
	 */
	@Override
	public ResultSet getClientInfoProperties() throws SQLException
	{
		return createResultSet(new ColumnMetaDataCursor(new ColumnMetaDataList()),
				describe(new String[] { "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION" },
						new int[] { Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR }));
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
			return iface.cast(this);
		throw implConnection.exceptions.createException(6069, new String[] { iface.getName() });
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
