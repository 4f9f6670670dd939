package adobe.sqlserver.jdbcx.base;

import java.sql.Statement;

/**
 * The statement wrapper the default class creator hands out.
 */
public class DefaultStatementWrapper extends StatementWrapper
{
	public DefaultStatementWrapper(BaseConnectionWrapper conn, Statement stmt)
	{
		super(conn, stmt);
	}
}
