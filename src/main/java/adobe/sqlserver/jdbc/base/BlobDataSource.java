package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.LongDataBuffer;

import java.sql.SQLException;

/**
 * The bytes of a Blob, kept in the LongDataBuffer the value was read into. Positions are
 * 1-based.
 */
public class BlobDataSource extends ObjectSource
{
	private LongDataBuffer buffer;

	public BlobDataSource(BaseExceptions exceptions, LongDataBuffer buffer)
	{
		super(exceptions);
		this.buffer = buffer;
	}

	private LongDataBuffer buffer() throws SQLException
	{
		if (buffer == null)
			throw exceptions.createException(6009);
		return buffer;
	}

	@Override
	public long getLength() throws SQLException
	{
		return buffer().getLength();
	}

	@Override
	public int readBytes(byte[] bytes, int bytesOffset, long offset, int length) throws SQLException
	{
		try
		{
			long left = buffer().getLength() - (offset - 1);
			if (left <= 0)
				return 0;
			return buffer.readBytes(offset - 1, bytes, bytesOffset, (int) Math.min(length, left));
		}
		catch (DriverException e)
		{
			throw exceptions.wrapException(e);
		}
	}

	/**
	 * Writes length bytes at the 1-based offset, growing the value as needed.
	 */
	public int writeBytes(long offset, byte[] bytes, int bytesOffset, int length) throws SQLException
	{
		try
		{
			return buffer().write(offset - 1, bytes, bytesOffset, length);
		}
		catch (DriverException e)
		{
			throw exceptions.wrapException(e);
		}
	}

	public void truncate(long length) throws SQLException
	{
		try
		{
			buffer().truncate(length);
		}
		catch (DriverException e)
		{
			throw exceptions.wrapException(e);
		}
	}

	/**
	 * Gives the buffer back; the source cannot be read afterwards.
	 */
	@Override
	public void close() throws SQLException
	{
		if (buffer != null)
		{
			try
			{
				if (!buffer.released)
					buffer.reset(LongDataBuffer.MODE_RELEASE);
			}
			catch (DriverException e)
			{
				throw exceptions.wrapException(e);
			}
			buffer = null;
		}
	}
}
