package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The characters behind a Clob. Positions are 1-based, as in java.sql.Clob. read and write check
 * the position and hand over to readSubstring and writeSubstring, which the sources implement.
 */
public abstract class CharSource
{
	protected BaseExceptions exceptions;

	public CharSource(BaseExceptions exceptions)
	{
		this.exceptions = exceptions;
	}

	public abstract long getLength() throws SQLException;

	/**
	 * Copies up to length chars from position offset into buffer at bufferOffset and returns how
	 * many were copied.
	 */
	public abstract int readSubstring(char[] buffer, int bufferOffset, long offset, int length) throws SQLException;

	/**
	 * Stores length chars of buffer from bufferOffset at position offset and returns how many were
	 * stored. A write that reaches past the end makes the source longer.
	 */
	public abstract int writeSubstring(long offset, char[] buffer, int bufferOffset, int length) throws SQLException;

	/**
	 * Returns the position of the first occurrence of pattern at or after start, or -1.
	 */
	public abstract long position(String pattern, long start) throws SQLException;

	public abstract void truncate(long length) throws SQLException;

	public abstract void close() throws SQLException;

	public int read(char[] buffer, int bufferOffset, long offset, int length) throws SQLException
	{
		checkRange(offset, length);
		return readSubstring(buffer, bufferOffset, offset, length);
	}

	/**
	 * A write may start anywhere from the first char to one past the last.
	 */
	public int write(long offset, char[] buffer, int bufferOffset, int length) throws SQLException
	{
		checkRange(offset, 0);
		return writeSubstring(offset, buffer, bufferOffset, length);
	}

	/**
	 * Fails unless the length chars from start lie within the source.
	 */
	protected void checkRange(long start, int length) throws SQLException
	{
		if (start < 1)
			throw exceptions.createException(6069, new String[] { "position" });
		if (length < 0 || start - 1 + length > getLength())
			throw exceptions.createException(6077);
	}

	/**
	 * True when position finds patterns itself; otherwise the Clob searches through a
	 * SearchingClob.
	 */
	public boolean supportsSearch()
	{
		return false;
	}

	public boolean isLengthKnown()
	{
		return true;
	}

	/**
	 * The most chars the source takes in one read or write; 0 means no limit.
	 */
	public long getMaxChunkSize()
	{
		return 0;
	}

	public boolean isWritable()
	{
		return false;
	}

	/**
	 * True when the source depends on state outside itself, such as an open stream.
	 */
	public boolean retainsState()
	{
		return false;
	}

	/**
	 * The number of chars the source itself holds in memory.
	 */
	public long getStateSize()
	{
		return 0;
	}

	/**
	 * A Reader over all the chars of this source, from position 1, for the search strategies.
	 */
	protected Reader getSearchSource()
	{
		return new Reader()
		{
			private long position = 1;

			@Override
			public int read(char[] buffer, int offset, int length) throws IOException
			{
				try
				{
					int count = (int) Math.min(length, getLength() - position + 1);
					if (count <= 0)
						return (length == 0) ? 0 : -1;
					count = readSubstring(buffer, offset, position, count);
					position += count;
					return count;
				}
				catch (SQLException e)
				{
					throw new IOException(e.getMessage(), e);
				}
			}

			@Override
			public void close()
			{
			}
		};
	}
}
