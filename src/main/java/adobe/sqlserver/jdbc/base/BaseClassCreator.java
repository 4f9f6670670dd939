/*
 * Factory for the driver's JDBC objects and their pooling wrappers, so that callers ask one
 * implementation for every object instead of constructing classes themselves. BaseConnection, for
 * example, asks DriverSupport.classCreator for its statements, its database metadata, its
 * exceptions and a plain internal statement.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.jdbcx.base.BaseConnectionWrapper;
import adobe.sqlserver.jdbcx.base.BasePooledConnection;
import adobe.sqlserver.jdbcx.base.CallableStatementWrapper;
import adobe.sqlserver.jdbcx.base.DatabaseMetaDataWrapper;
import adobe.sqlserver.jdbcx.base.PreparedStatementWrapper;
import adobe.sqlserver.jdbcx.base.ResultSetWrapper;
import adobe.sqlserver.jdbcx.base.StatementWrapper;
import adobe.sqlserver.jdbcx.base.XAConnectionBase;
import adobe.sqlserver.jdbcx.base.XAConnectionParams;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the driver's JDBC objects and their wrappers; DriverSupport.classCreator is the one in
 * use.
 */
public interface BaseClassCreator
{
	BaseConnection createConnection();

	XAConnectionBase createXAConnection(XAConnectionParams params, BaseConnection conn) throws SQLException;

	/**
	 * BaseConnection.prepareCall routes all of its forms here, after checking that the connection
	 * is open.
	 */
	BaseCallableStatement createCallableStatement(BaseConnection conn, String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException;

	PoolableCallableStatement createPoolableCallableStatement(BaseCallableStatement innerStatement, PoolableOptions options);

	/**
	 * BaseConnection runs "SELECT 1" through the result's queryString for isValid, passing the
	 * caller's timeout, and runs "SELECT SCHEMA_NAME()" with 0 for getSchema.
	 */
	ConnectionStatement createStatementFromConnection(Connection conn);

	BaseDatabaseMetaData createDatabaseMetaData(BaseConnection conn, DatabaseMetaDataBase driverImpl) throws SQLException;

	ParameterMetaDataBase createParameterMetaData(ParameterRowSet rs);

	/**
	 * BaseConnection always passes forceCursor false and a null description. generatedColumnNames
	 * is null when no keys are wanted, an empty array for RETURN_GENERATED_KEYS, or the caller's
	 * column names.
	 */
	BasePreparedStatement createPreparedStatement(BaseConnection conn, String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability, boolean forceCursor, ResultSetDescription ld,
			String[] generatedColumnNames) throws SQLException;

	PoolablePreparedStatement createPoolablePreparedStatement(BasePreparedStatement innerStatement, PoolableOptions options);

	BaseResultSet createResultSet(BaseStatement s, ResultSetDescription ld, ResultSetBase implRS) throws SQLException;

	ResultSetMetaDataBase createResultSetMetaData(Object base, BaseExceptions exceptions);

	BaseStatement createStatement(BaseConnection conn, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException;

	CallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper conn, CallableStatement cstmt);

	BaseConnectionWrapper createConnectionWrapper(BasePooledConnection pc, BaseExceptions baseEx);

	DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData dmd, BaseConnectionWrapper conn);

	BasePooledConnection createPooledConnection(BaseConnection baseConn);

	PreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper conn, PreparedStatement pstmt);

	ResultSetWrapper createResultSetWrapperFromStatement(StatementWrapper stmw, ResultSet rs, BaseConnectionWrapper conn)
			throws SQLException;

	ResultSetWrapper createResultSetWrapper(ResultSet rs, BaseConnectionWrapper conn) throws SQLException;

	StatementWrapper createStatementWrapper(BaseConnectionWrapper conn, Statement stmt);

	BaseExceptions createExceptions(String base) throws SQLException;

	/**
	 * BaseConnection.connect calls this with makeDefault true. It passes the messages class found
	 * by the driver's name, or BaseMessages.getInstance() when that class cannot be created.
	 */
	BaseExceptions createExceptionsFromMessages(BaseMessages messages, boolean makeDefault) throws SQLException;
}
