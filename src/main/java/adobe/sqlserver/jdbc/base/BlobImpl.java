/*
 * Wraps a BlobDataSource as a JDBC Blob, keeping positions 1-based as the source expects. Every
 * public method checks the source through source(), so any call after free fails the same way.
 * getBytes is the one read path that position relies on: it copies the value into an array and
 * scans that array for the pattern. The output stream from setBinaryStream writes through setBytes
 * at a running position, and getBinaryStream(pos, length) skips ahead in a BlobInputStream before
 * bounding it.
 */
package adobe.sqlserver.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Blob over a BlobDataSource. Every operation locks the connection if there is one, otherwise
 * this object, and fails with 6009 once free has been called.
 */
public class BlobImpl implements Blob
{
	private BlobDataSource source;

	BaseConnection connection;

	Object lock;

	BaseExceptions exceptions;

	public BlobImpl(BlobDataSource source, BaseConnection conn, BaseExceptions exceptions)
	{
		this.source = source;
		this.connection = conn;
		this.exceptions = exceptions;
		lock = conn != null ? conn : this;
	}

	private BlobDataSource source() throws SQLException
	{
		if (source == null)
			throw exceptions.createException(6009);
		return source;
	}

	@Override
	public long length() throws SQLException
	{
		synchronized (lock)
		{
			return source().getLength();
		}
	}

	/**
	 * At most length bytes from the 1-based pos; fewer where the value ends.
	 */
	@Override
	public byte[] getBytes(long pos, int length) throws SQLException
	{
		synchronized (lock)
		{
			if (pos < 1 || length < 0)
				throw exceptions.createException(6069, new String[] { "Blob.getBytes" });
			long total = source().getLength();
			// pos may point one past the last byte and then yields an empty array: with 10 bytes,
			// pos 11 gives count 0, while pos 12 throws 6077.
			if (pos - 1 > total)
				throw exceptions.createException(6077);
			// Clamps to the bytes left from pos: with 10 bytes, pos 4 and length 20 give min(20,
			// 7) = 7.
			int count = (int) Math.min(length, total - (pos - 1));
			byte[] bytes = new byte[count];
			int done = 0;
			// readBytes may return fewer bytes than asked, so reading repeats until count bytes
			// are in or the source returns none.
			while (done < count)
			{
				int n = source.readBytes(bytes, done, pos + done, count - done);
				if (n <= 0)
					break;
				done += n;
			}
			return bytes;
		}
	}

	@Override
	public InputStream getBinaryStream() throws SQLException
	{
		synchronized (lock)
		{
			return new BlobInputStream(this, source(), exceptions);
		}
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException
	{
		synchronized (lock)
		{
			long total = source().getLength();
			// The range must lie inside the value: with 10 bytes, pos 3 and length 8 reach byte 10
			// and pass, but length 9 throws.
			if (pos < 1 || length < 0 || pos - 1 + length > total)
				throw exceptions.createException(6069, new String[] { "Blob.getBinaryStream" });
			InputStream stream = new BlobInputStream(this, source, exceptions);
			try
			{
				// Skips the pos - 1 bytes before the start, and BoundedInputStream is given length
				// as its limit.
				stream.skip(pos - 1);
			}
			catch (IOException e)
			{
				throw exceptions.wrapException(e);
			}
			return new BoundedInputStream(stream, length, connection, exceptions);
		}
	}

	/**
	 * The 1-based position of pattern at or after start, or -1.
	 */
	@Override
	public long position(byte[] pattern, long start) throws SQLException
	{
		synchronized (lock)
		{
			if (pattern == null || start < 1)
				throw exceptions.createException(6069, new String[] { "Blob.position" });
			long total = source().getLength();
			// An empty pattern matches at start itself, as long as start is no more than one past
			// the end.
			if (pattern.length == 0)
				return start <= total + 1 ? start : -1;
			byte[] value = getBytes(1, (int) Math.min(total, Integer.MAX_VALUE));
			// i is 0-based, so a match returns i + 1: for "abcab", pattern "ab" and start 2, the
			// scan finds it at i = 3 and returns 4.
			for (long i = start - 1; i + pattern.length <= value.length; i++)
			{
				int j = 0;
				while (j < pattern.length && value[(int) i + j] == pattern[j])
					j++;
				if (j == pattern.length)
					return i + 1;
			}
			return -1;
		}
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException
	{
		if (pattern == null)
			throw exceptions.createException(6069, new String[] { "Blob.position" });
		// This method does not take the lock itself; the byte[] overload it calls does.
		return position(pattern.getBytes(1, (int) Math.min(pattern.length(), Integer.MAX_VALUE)), start);
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		return setBytes(pos, bytes, 0, bytes.length);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		synchronized (lock)
		{
			if (pos < 1 || bytes == null || offset < 0 || len < 0 || offset + len > bytes.length)
				throw exceptions.createException(6069, new String[] { "Blob.setBytes" });
			// Writing may begin at most right after the last byte, so pos = length + 1 appends to
			// the value.
			if (pos - 1 > source().getLength())
				throw exceptions.createException(6077);
			return source.writeBytes(pos, bytes, offset, len);
		}
	}

	@Override
	public OutputStream setBinaryStream(final long pos) throws SQLException
	{
		synchronized (lock)
		{
			if (pos < 1)
				throw exceptions.createException(6069, new String[] { "Blob.setBinaryStream" });
			// Only checks that free has not been called yet; each later write runs this check
			// again through setBytes.
			source();
		}
		return new OutputStream()
		{
			private long next = pos;

			@Override
			public void write(int b) throws IOException
			{
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				try
				{
					// Moves the position on by the count setBytes returns, so the next write goes
					// right after this one.
					next += setBytes(next, b, off, len);
				}
				catch (SQLException e)
				{
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	@Override
	public void truncate(long len) throws SQLException
	{
		synchronized (lock)
		{
			if (len < 0 || len > source().getLength())
				throw exceptions.createException(6069, new String[] { "Blob.truncate" });
			source.truncate(len);
		}
	}

	@Override
	public void free() throws SQLException
	{
		synchronized (lock)
		{
			if (source != null)
			{
				source.close();
				source = null;
			}
		}
	}
}
