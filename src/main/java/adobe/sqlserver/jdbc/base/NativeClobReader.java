package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.UtilDebug;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Presents a CharSource as a Reader, from a 1-based start for a given number of chars (the rest
 * of the source by default). readPos is the zero-based count of characters consumed; the length
 * is fixed at construction, as in NativeClobInputStream.
 */
public class NativeClobReader extends Reader
{
	private long readPos;
	private long markPos;
	private final long start;
	private final long charLength;
	private CharSource nativeClob;
	private BaseClobImpl owner;
	BaseExceptions exceptions;

	public boolean closeNativeOnClose;

	public NativeClobReader(BaseClobImpl ownerClob, CharSource clob, BaseExceptions exceptions)
	throws SQLException
	{
		this(ownerClob, clob, 1, clob.getLength(), exceptions);
	}

	public NativeClobReader(BaseClobImpl ownerClob, CharSource clob, long start, long length, BaseExceptions exceptions)
	throws SQLException
	{
		UtilDebug.check("Must supply a CharSource", (clob != null));
		UtilDebug.check("Must supply an exception generator", (exceptions != null));
		owner = ownerClob;
		nativeClob = clob;
		this.start = start;
		this.exceptions = exceptions;
		charLength = length;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException
	{
		if (readPos >= charLength)
			return -1;
		if (length == 0)
			return 0;
		long left = charLength - readPos;
		if (left < length)
			length = (int) left;
		try
		{
			int amount = nativeClob.read(buffer, offset, start + readPos, length);
			// A zero-count read is treated as end of stream.
			if (amount <= 0)
				return -1;
			readPos += amount;
			return amount;
		}
		catch (SQLException ex)
		{
			throw new IOException(ex.getMessage(), ex);
		}
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipped = Math.max(0, Math.min(n, charLength - readPos));
		readPos += skipped;
		return skipped;
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			// The source is closed only when the owner asked for it.
			if (closeNativeOnClose)
				nativeClob.close();
		}
		catch (SQLException ex)
		{
			throw new IOException(ex.getMessage(), ex);
		}
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	@Override
	public void mark(int readAheadLimit)
	{
		markPos = readPos;
	}

	@Override
	public void reset()
	{
		readPos = markPos;
	}
}
