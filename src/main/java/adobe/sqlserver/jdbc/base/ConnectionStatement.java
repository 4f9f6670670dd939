package adobe.sqlserver.jdbc.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the connection's own one-value queries (the current schema, the liveness check) on a
 * statement of its own, closed again after each query.
 */
public class ConnectionStatement
{
	private Connection connection;

	public ConnectionStatement()
	{
	}

	public ConnectionStatement(Connection conn)
	{
		initWithConnection(conn);
	}

	public void initWithConnection(Connection conn)
	{
		connection = conn;
	}

	/**
	 * The first column of the first row of sql as a string (null without a row), waiting at most
	 * timeout seconds (0: no limit).
	 */
	public String queryString(String sql, int timeout) throws SQLException
	{
		Statement statement = connection.createStatement();
		try
		{
			statement.setQueryTimeout(timeout);
			ResultSet rs = statement.executeQuery(sql);
			try
			{
				return rs.next() ? rs.getString(1) : null;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			statement.close();
		}
	}
}
