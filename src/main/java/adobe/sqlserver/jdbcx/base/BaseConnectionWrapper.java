package adobe.sqlserver.jdbcx.base;

import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.DriverSupport;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The logical connection a pooled connection hands out: it uses the physical connection until it
 * is closed, which gives the physical connection back to the pooled connection. Statements and
 * metadata come back wrapped.
 */
public class BaseConnectionWrapper implements Connection
{
	protected BasePooledConnection pooledConnection;
	protected BaseConnection physicalConnection;
	protected BaseExceptions exceptions;
	private boolean closed;

	public BaseConnectionWrapper()
	{
	}

	public BaseConnectionWrapper(BasePooledConnection pc, BaseExceptions baseEx)
	{
		initConnectionWrapper(pc, baseEx);
	}

	public void initConnectionWrapper(BasePooledConnection pc, BaseExceptions baseEx)
	{
		pooledConnection = pc;
		physicalConnection = pc.getPhysicalConnection();
		exceptions = baseEx;
		closed = false;
	}

	private void checkOpen() throws SQLException
	{
		if (closed)
			throw exceptions.createException(6009, "08003");
	}

	/**
	 * An error with SQLState class 08 lost the physical connection: the pooled connection's
	 * listeners are told, so the pool drops it.
	 */
	SQLException reportError(SQLException e)
	{
		String state = e.getSQLState();
		if (state != null && state.startsWith("08"))
			pooledConnection.fireConnectionError(e);
		return e;
	}

	void statementClosed(PreparedStatement statement)
	{
		pooledConnection.fireStatementClosed(statement);
	}

	/**
	 * Ends this handle without telling the listeners (the pooled connection handed out another
	 * or closed).
	 */
	void invalidate()
	{
		closed = true;
	}

	/**
	 * Closes this handle only: the physical connection goes back to the pool.
	 */
	@Override
	public void close() throws SQLException
	{
		if (closed)
			return;
		closed = true;
		pooledConnection.logicalClose(this);
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return closed || physicalConnection.isClosed();
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		if (closed)
			return;
		closed = true;
		physicalConnection.abort(executor);
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createStatementWrapper(this, physicalConnection.createStatement());
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createPreparedStatementWrapper(this, physicalConnection.prepareStatement(sql));
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createCallableStatementWrapper(this, physicalConnection.prepareCall(sql));
	}

	@Override
	public String nativeSQL(String sql) throws SQLException
	{
		checkOpen();
		return physicalConnection.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		checkOpen();
		try
		{
			physicalConnection.setAutoCommit(autoCommit);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException
	{
		checkOpen();
		return physicalConnection.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException
	{
		checkOpen();
		try
		{
			physicalConnection.commit();
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public void rollback() throws SQLException
	{
		checkOpen();
		try
		{
			physicalConnection.rollback();
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createDatabaseMetaDataWrapper(physicalConnection.getMetaData(), this);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		checkOpen();
		physicalConnection.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		checkOpen();
		return physicalConnection.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException
	{
		checkOpen();
		physicalConnection.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException
	{
		checkOpen();
		return physicalConnection.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException
	{
		checkOpen();
		physicalConnection.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException
	{
		checkOpen();
		return physicalConnection.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		checkOpen();
		return physicalConnection.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		checkOpen();
		physicalConnection.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createStatementWrapper(this, physicalConnection.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createPreparedStatementWrapper(this, physicalConnection.prepareStatement(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createCallableStatementWrapper(this, physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		checkOpen();
		return physicalConnection.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		checkOpen();
		physicalConnection.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException
	{
		checkOpen();
		physicalConnection.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		checkOpen();
		return physicalConnection.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		checkOpen();
		return physicalConnection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException
	{
		checkOpen();
		return physicalConnection.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException
	{
		checkOpen();
		try
		{
			physicalConnection.rollback(savepoint);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		checkOpen();
		physicalConnection.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createStatementWrapper(this, physicalConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createPreparedStatementWrapper(this, physicalConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createCallableStatementWrapper(this, physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createPreparedStatementWrapper(this, physicalConnection.prepareStatement(sql, autoGeneratedKeys));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createPreparedStatementWrapper(this, physicalConnection.prepareStatement(sql, columnIndexes));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		checkOpen();
		return DriverSupport.classCreator.createPreparedStatementWrapper(this, physicalConnection.prepareStatement(sql, columnNames));
	}

	@Override
	public Clob createClob() throws SQLException
	{
		checkOpen();
		return physicalConnection.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException
	{
		checkOpen();
		return physicalConnection.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException
	{
		checkOpen();
		return physicalConnection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		checkOpen();
		return physicalConnection.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException
	{
		if (closed)
			return false;
		return physicalConnection.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		if (closed)
			throw new SQLClientInfoException(exceptions.createException(6009, "08003").getMessage(), "08003", null);
		physicalConnection.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		if (closed)
			throw new SQLClientInfoException(exceptions.createException(6009, "08003").getMessage(), "08003", null);
		physicalConnection.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException
	{
		checkOpen();
		return physicalConnection.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException
	{
		checkOpen();
		return physicalConnection.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		checkOpen();
		return physicalConnection.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		checkOpen();
		return physicalConnection.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException
	{
		checkOpen();
		physicalConnection.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException
	{
		checkOpen();
		return physicalConnection.getSchema();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		checkOpen();
		physicalConnection.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		checkOpen();
		return physicalConnection.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
			return iface.cast(this);
		return physicalConnection.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this) || physicalConnection.isWrapperFor(iface);
	}
}
