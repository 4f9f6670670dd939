package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.jdbcx.base.CallableStatementWrapper;

import java.sql.SQLException;

/**
 * A callable statement kept for reuse under its options: while it is poolable, close() only
 * clears its parameters, batch and warnings; it is really closed once it is no longer poolable.
 */
public class PoolableCallableStatement extends CallableStatementWrapper
{
	protected BaseCallableStatement innerStatement;
	protected PoolableOptions options;

	public PoolableCallableStatement()
	{
	}

	public PoolableCallableStatement(BaseCallableStatement innerStatement, PoolableOptions options)
	{
		initPoolableCallable(innerStatement, options);
	}

	public void initPoolableCallable(BaseCallableStatement innerStatement, PoolableOptions options)
	{
		initCallableWrapper(null, innerStatement);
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
