package adobe.sqlserver.jdbcspy;

import java.sql.ResultSet;

/**
 * A result set that watches another; wrappedResultSet is the one it watches.
 */
public abstract class SpyResultSet implements ResultSet
{
	public ResultSet wrappedResultSet;
}
