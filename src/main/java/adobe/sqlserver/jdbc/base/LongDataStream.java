package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * A byte stream of a large value that can tell whether it is still readable.
 */
public interface LongDataStream
{
	/** Fails when the value can no longer be read. */
	public void validate() throws SQLException;
}
