package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * A character source of a large value that can tell whether it is still readable.
 */
public interface ValidatedLob
{
	/** Fails when the value can no longer be read. */
	public void validate() throws SQLException;
}
