package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * A holder of long data (text, ntext, image, the max types), whose value is kept in a buffer
 * that is released when the row is left.
 */
public interface BaseLongData
{
	/** Gives back the buffer of the current value unless a Clob, Blob or stream still uses it. */
	public void release() throws SQLException;
}
