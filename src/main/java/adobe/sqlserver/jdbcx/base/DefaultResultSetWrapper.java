package adobe.sqlserver.jdbcx.base;

import java.sql.ResultSet;

/**
 * The result set wrapper the default class creator hands out.
 */
public class DefaultResultSetWrapper extends ResultSetWrapper
{
	public DefaultResultSetWrapper(StatementWrapper stmw, ResultSet rs, BaseConnectionWrapper conn)
	{
		super(stmw, rs, conn);
	}

	public DefaultResultSetWrapper(ResultSet rs, BaseConnectionWrapper conn)
	{
		super(rs, conn);
	}
}
