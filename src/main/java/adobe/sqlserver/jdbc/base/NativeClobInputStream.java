/*
 * Presents a CharSource as a byte InputStream. It reads characters at a 0-based cursor, converts
 * them to bytes and stops at the length captured at construction. The source takes 1-based
 * positions, so each read asks for readPos + 1. mark and reset only save and restore the cursor,
 * and close only closes the source when closeNativeOnClose has been set.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetUtil;
import adobe.sqlserver.util.UtilDebug;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class NativeClobInputStream extends InputStream
{
	private static String footprint = "$Revision$";
	private long readPos;
	private long markPos;
	private long charLength;
	private CharSource nativeClob;
	private BaseClobImpl owner;
	BaseExceptions exceptions;

	/**
	 * False by default; BaseClobImpl.openAsciiStream sets it after construction.
	 */
	public boolean closeNativeOnClose;
	
	public NativeClobInputStream(BaseClobImpl ownerClob, CharSource clob, BaseExceptions exceptions)
	throws SQLException
	{
		 UtilDebug.check("Must supplay a BaseImplClob derivative",(clob!=null));
		 UtilDebug.check("Must supply an exception generator", (exceptions != null));
		owner = ownerClob;
		readPos = 0;
		markPos = 0;
		nativeClob = clob;
		this.exceptions = exceptions;
		charLength = clob.getLength();
	}

	@Override
	public int read() throws IOException
	{	
		int result = -1;
		char buf[] = new char[1];
		if (readPos >= charLength)
		{
			return result;
		}
		else
		{
			try
			{
				int amount = nativeClob.read(buf,0, readPos +1, 1);
				if (amount == 0)
					result = -1;
				else
				{
					result = (int)buf[0];
					readPos += 1;
				}
			}
			catch(SQLException ex)
			{
				throw new IOException(ex.getMessage());
			}

		}
		return result;
	}

	@Override
	public int read(byte buff[]) throws IOException
	{
		return read(buff, 0, buff.length);
	}

	@Override
	public int read(byte buff[], int offset, int length) throws IOException
	{
		int result = -1;
		char buf[] = null;

		if (readPos >= charLength)
		{
			return result;
		}
		else
		{
			// Clamps the request to the chars left: with charLength 100, readPos 90 and length 50,
			// only 10 are read.
			long dif = charLength - readPos;
			if (dif < Integer.MAX_VALUE)
			{
				if (length > (int)dif)
				{
					length = (int)dif;
				}
			}

			try
			{	
				int amount = -1;
				buf = new char[length];
				amount = nativeClob.read(buf,0, readPos +1, length);
				CharsetUtil.copyCharsToBytes(buf, 0, buff, offset, amount);
				// The cursor advances by the count actually read, not by the count requested.
				readPos += amount;
				result = amount;
			}
			catch(SQLException ex)
			{
				throw new IOException(ex.getMessage());
			}
		}
		return result;

	}


	@Override
	public void close() throws IOException
	{
		try
		{
			if (closeNativeOnClose == true)
			{
				nativeClob.close();
			}
		}
		catch(SQLException ex)
		{
			throw new IOException(ex.getMessage());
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
		// readAheadLimit is ignored, because the cursor can be restored at any distance.
		markPos = readPos;
	}

	@Override
	public void reset() throws IOException
	{
		if (-1 == markPos)
		{
			throw new IOException();
		}
		readPos = markPos;
	}
}
