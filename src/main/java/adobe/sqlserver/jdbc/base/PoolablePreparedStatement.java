package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.jdbcx.base.PreparedStatementWrapper;

import java.sql.SQLException;

/**
 * A prepared statement kept for reuse under its options: while it is poolable, close() only
 * clears its parameters, batch and warnings, so the statement stays prepared on the server; it is
 * really closed once it is no longer poolable.
 */
public class PoolablePreparedStatement extends PreparedStatementWrapper
{
	protected BasePreparedStatement innerStatement;
	protected PoolableOptions options;

	public PoolablePreparedStatement()
	{
	}

	public PoolablePreparedStatement(BasePreparedStatement innerStatement, PoolableOptions options)
	{
		initPoolablePrepared(innerStatement, options);
	}

	public void initPoolablePrepared(BasePreparedStatement innerStatement, PoolableOptions options)
	{
		initPreparedWrapper(null, innerStatement);
		this.innerStatement = innerStatement;
		this.options = options;
	}

	@Override
	public void close() throws SQLException
	{
		if (innerStatement.isPoolable() && !innerStatement.isClosed())
		{
			innerStatement.clearParameters();
			innerStatement.clearBatch();
			innerStatement.clearWarnings();
		}
		else
			super.close();
	}
}
