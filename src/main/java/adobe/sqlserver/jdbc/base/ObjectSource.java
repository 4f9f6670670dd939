package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * The bytes behind a Blob. Positions are 1-based, as in java.sql.Blob.
 */
public abstract class ObjectSource
{
	protected BaseExceptions exceptions;

	public ObjectSource(BaseExceptions exceptions)
	{
		this.exceptions = exceptions;
	}

	public abstract long getLength() throws SQLException;

	/**
	 * Copies up to length bytes from position offset into buffer at bufferOffset and returns how
	 * many were copied.
	 */
	public abstract int readBytes(byte[] buffer, int bufferOffset, long offset, int length) throws SQLException;

	public abstract void close() throws SQLException;
}
