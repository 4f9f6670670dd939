package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes ASCII bytes into a CharSource as chars, one a byte, from a 1-based position on
 * (Clob.setAsciiStream). Each write holds the clob's lock; writes after close fail.
 */
public class NativeClobOutputStream extends OutputStream
{
	private long writePos;
	private CharSource nativeClob;
	private BaseClobImpl owner;
	private final Object lock;
	private boolean closed;
	BaseExceptions exceptions;

	public NativeClobOutputStream(BaseClobImpl ownerClob, CharSource clob, long pos, Object lock, BaseExceptions exceptions)
	{
		owner = ownerClob;
		nativeClob = clob;
		writePos = pos;
		this.lock = lock;
		this.exceptions = exceptions;
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		synchronized (lock)
		{
			if (closed)
				throw new IOException(exceptions.createException(6009).getMessage());
			char[] chars = new char[length];
			for (int i = 0; i < length; i++)
				chars[i] = (char) (buffer[offset + i] & 0xFF);
			try
			{
				int written = nativeClob.write(writePos, chars, 0, length);
				writePos += written;
			}
			catch (SQLException ex)
			{
				throw new IOException(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void close()
	{
		closed = true;
	}
}
