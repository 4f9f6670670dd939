/*
 * Adapts a CharSource to a java.io.Writer. Each write hands the chars to the source at the current
 * 1-based position and advances that position by the count the source reports as written, all
 * under the lock object given to the constructor.
 */
package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Writes chars into a CharSource from a 1-based position on (Clob.setCharacterStream). Each
 * write holds the clob's lock; writes after close fail.
 */
public class NativeClobWriter extends Writer
{
	private long writePos;
	private CharSource nativeClob;
	private BaseClobImpl owner;
	private boolean closed;
	BaseExceptions exceptions;

	public NativeClobWriter(BaseClobImpl ownerClob, CharSource clob, long pos, Object lock, BaseExceptions exceptions)
	{
		// Passing lock to super makes it the Writer's lock field, which write synchronizes on.
		super(lock);
		owner = ownerClob;
		nativeClob = clob;
		writePos = pos;
		this.exceptions = exceptions;
	}

	@Override
	public void write(char[] buffer, int offset, int length) throws IOException
	{
		synchronized (lock)
		{
			if (closed)
				throw new IOException(exceptions.createException(6009).getMessage());
			try
			{
				int written = nativeClob.write(writePos, buffer, offset, length);
				writePos += written;
			}
			catch (SQLException ex)
			{
				throw new IOException(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void close()
	{
		// Closing only sets the flag; the source stays open, and any later write fails with error
		// 6009.
		closed = true;
	}
}
