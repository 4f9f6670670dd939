package adobe.sqlserver.jdbcx.base;

import adobe.sqlserver.jdbc.base.BaseConnection;

/**
 * A pooled connection opened for distributed transactions, with the parameters it was opened with.
 */
public class XAConnectionBase extends BasePooledConnection
{
	protected XAConnectionParams params;

	public XAConnectionBase()
	{
	}

	public XAConnectionBase(XAConnectionParams params, BaseConnection conn)
	{
		initXAConnection(params, conn);
	}

	public void initXAConnection(XAConnectionParams params, BaseConnection conn)
	{
		this.params = params;
		initPooledConnection(conn);
	}
}
