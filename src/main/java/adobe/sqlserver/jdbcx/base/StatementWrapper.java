/*
 * Forwards every JDBC Statement call to the wrapped statement. The execute methods catch an
 * SQLException, pass it to reportError and rethrow the same object, so the pooled connection hears
 * of failures while the caller still sees the driver's exception. Result sets from executeQuery,
 * getResultSet and getGeneratedKeys go through wrapResultSet. A wrapper made with the no-argument
 * constructor must get initStatementWrapper before any other call, since every forwarded call
 * dereferences wrappedStatement.
 */
package adobe.sqlserver.jdbcx.base;

import adobe.sqlserver.jdbc.base.DriverSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A Statement handed out through a pooled connection's logical connection: every call goes to the
 * statement it wraps, result sets come back wrapped, and an error that loses the connection is
 * reported to the pooled connection.
 */
public class StatementWrapper implements Statement
{
	/**
	 * The statement every call is forwarded to; null until initStatementWrapper runs.
	 */
	protected Statement wrappedStatement;
	/**
	 * The logical connection this statement came from; it receives errors and is what
	 * getConnection returns. It may be null, and reportError and getConnection allow for that.
	 */
	protected BaseConnectionWrapper connectionWrapper;

	/**
	 * Leaves both fields null, so a forwarded call made before initStatementWrapper throws
	 * NullPointerException.
	 */
	public StatementWrapper()
	{
	}

	public StatementWrapper(BaseConnectionWrapper conn, Statement stmt)
	{
		initStatementWrapper(conn, stmt);
	}

	/**
	 * Overwrites both fields, so the same instance can be set up again for another statement and
	 * connection.
	 */
	public void initStatementWrapper(BaseConnectionWrapper conn, Statement stmt)
	{
		connectionWrapper = conn;
		wrappedStatement = stmt;
	}

	/**
	 * Wraps a result set of this statement; null stays null.
	 */
	protected ResultSet wrapResultSet(ResultSet rs) throws SQLException
	{
		// A null from the wrapped statement is passed through as null, because under JDBC it means
		// no result set. For example, getResultSet returns null when the current result is an
		// update count, and wrapping it would hide that.
		return rs == null ? null : DriverSupport.classCreator.createResultSetWrapperFromStatement(this, rs, connectionWrapper);
	}

	/**
	 * Lets the pooled connection know of an error that lost the connection.
	 */
	protected SQLException reportError(SQLException e)
	{
		// Without a connection wrapper the error is only rethrown and no one is notified.
		if (connectionWrapper != null)
			connectionWrapper.reportError(e);
		// Returns its argument so callers can write throw reportError(e) and rethrow the original
		// exception, with its SQLState and chain unchanged.
		return e;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException
	{
		try
		{
			// wrapResultSet runs inside the try, so an SQLException from creating the wrapper is
			// also reported.
			return wrapResultSet(wrappedStatement.executeQuery(sql));
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException
	{
		try
		{
			return wrappedStatement.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public void close() throws SQLException
	{
		// Closes only the wrapped statement; the connection wrapper is left untouched, and a
		// failure here is not passed to reportError.
		wrappedStatement.close();
	}

	@Override
	public int getMaxFieldSize() throws SQLException
	{
		return wrappedStatement.getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException
	{
		wrappedStatement.setMaxFieldSize(max);
	}

	@Override
	public int getMaxRows() throws SQLException
	{
		return wrappedStatement.getMaxRows();
	}

	@Override
	public void setMaxRows(int max) throws SQLException
	{
		wrappedStatement.setMaxRows(max);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		wrappedStatement.setEscapeProcessing(enable);
	}

	@Override
	public int getQueryTimeout() throws SQLException
	{
		return wrappedStatement.getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException
	{
		wrappedStatement.setQueryTimeout(seconds);
	}

	@Override
	public void cancel() throws SQLException
	{
		wrappedStatement.cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return wrappedStatement.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		wrappedStatement.clearWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException
	{
		wrappedStatement.setCursorName(name);
	}

	@Override
	public boolean execute(String sql) throws SQLException
	{
		try
		{
			return wrappedStatement.execute(sql);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public ResultSet getResultSet() throws SQLException
	{
		// This call and the other non-execute calls forward without reportError; only the execute,
		// executeQuery, executeUpdate and executeBatch variants report errors.
		return wrapResultSet(wrappedStatement.getResultSet());
	}

	@Override
	public int getUpdateCount() throws SQLException
	{
		return wrappedStatement.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException
	{
		return wrappedStatement.getMoreResults();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException
	{
		wrappedStatement.setFetchDirection(direction);
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		return wrappedStatement.getFetchDirection();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException
	{
		wrappedStatement.setFetchSize(rows);
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		return wrappedStatement.getFetchSize();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException
	{
		return wrappedStatement.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException
	{
		return wrappedStatement.getResultSetType();
	}

	@Override
	public void addBatch(String sql) throws SQLException
	{
		wrappedStatement.addBatch(sql);
	}

	@Override
	public void clearBatch() throws SQLException
	{
		wrappedStatement.clearBatch();
	}

	@Override
	public int[] executeBatch() throws SQLException
	{
		try
		{
			// A BatchUpdateException is an SQLException, so it is reported and rethrown as the
			// same object, keeping its update counts.
			return wrappedStatement.executeBatch();
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		// Returns the logical connection when there is one, so callers get the connection they
		// called createStatement on rather than the physical one inside the pool.
		return connectionWrapper != null ? connectionWrapper : wrappedStatement.getConnection();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException
	{
		return wrappedStatement.getMoreResults(current);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException
	{
		return wrapResultSet(wrappedStatement.getGeneratedKeys());
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		try
		{
			return wrappedStatement.executeUpdate(sql, autoGeneratedKeys);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		try
		{
			return wrappedStatement.executeUpdate(sql, columnIndexes);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		try
		{
			return wrappedStatement.executeUpdate(sql, columnNames);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		try
		{
			return wrappedStatement.execute(sql, autoGeneratedKeys);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException
	{
		try
		{
			return wrappedStatement.execute(sql, columnIndexes);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		try
		{
			return wrappedStatement.execute(sql, columnNames);
		}
		catch (SQLException e)
		{
			throw reportError(e);
		}
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		return wrappedStatement.getResultSetHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return wrappedStatement.isClosed();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException
	{
		wrappedStatement.setPoolable(poolable);
	}

	@Override
	public boolean isPoolable() throws SQLException
	{
		return wrappedStatement.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException
	{
		wrappedStatement.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException
	{
		return wrappedStatement.isCloseOnCompletion();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// The wrapper implements Statement itself, so unwrap(Statement.class) returns this wrapper
		// and not the driver's statement. Only interfaces the wrapper does not implement reach the
		// wrapped statement.
		if (iface.isInstance(this))
			return iface.cast(this);
		return wrappedStatement.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Follows the same order as unwrap, so isWrapperFor returns true exactly for the
		// interfaces unwrap can satisfy without throwing.
		return iface.isInstance(this) || wrappedStatement.isWrapperFor(iface);
	}
}
