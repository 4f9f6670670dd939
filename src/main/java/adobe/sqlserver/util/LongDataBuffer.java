package adobe.sqlserver.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one long value (text, image, a stream parameter) read off the wire or taken from the
 * application, in memory up to the long data cache size and in a temporary file beyond it.
 */
public class LongDataBuffer extends UtilTempBuffer
{
	/**
	 * reset mode: the owner is done with the value.
	 */
	public static final int MODE_RELEASE = 1;
	/**
	 * reset mode: the buffer is about to take a new value.
	 */
	public static final int MODE_NEW_VALUE = 2;

	private static final int INITIAL_KB = 8;
	private static final int CHUNK_SIZE = 16384;

	/**
	 * Set by reset(MODE_RELEASE), cleared by reset(MODE_NEW_VALUE).
	 */
	public boolean released;
	/**
	 * Set by whoever was handed the buffer (through a stream or a Blob) once it no longer reads
	 * from it, so the value's holder may fill it again.
	 */
	public boolean reusable;

	/**
	 * @param cacheKB the most KB kept in memory
	 */
	public LongDataBuffer(int cacheKB)
	{
		this(Math.min(INITIAL_KB, cacheKB), cacheKB);
	}

	public LongDataBuffer(int initialKB, int cacheKB)
	{
		super(Math.max(initialKB, 0) * 1024, Math.max(cacheKB, 0) * 1024);
	}

	/**
	 * MODE_RELEASE drops the value and frees its memory; MODE_NEW_VALUE empties the buffer for a
	 * new value.
	 */
	public void reset(int mode) throws DriverException
	{
		if (mode == MODE_RELEASE)
		{
			dispose(false);
			released = true;
		}
		else
		{
			truncate(0);
			released = false;
		}
	}

	/**
	 * Copies length bytes from source to offset and returns how many were stored.
	 */
	public int readChunk(long offset, UtilDataProvider source, int length) throws DriverException
	{
		byte[] chunk = new byte[Math.min(length, CHUNK_SIZE)];
		int total = 0;
		while (total < length)
		{
			int count = source.readBytes(chunk, 0, Math.min(chunk.length, length - total));
			if (count <= 0)
				break;
			write(offset + total, chunk, 0, count);
			total += count;
		}
		return total;
	}

	/**
	 * Copies the whole stream to offset and returns the number of bytes.
	 */
	public long write(long offset, InputStream stream) throws DriverException
	{
		byte[] chunk = new byte[CHUNK_SIZE];
		long total = 0;
		try
		{
			for (int count = stream.read(chunk); count != -1; count = stream.read(chunk))
			{
				write(offset + total, chunk, 0, count);
				total += count;
			}
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
		return total;
	}

	public void put(long offset, byte value) throws DriverException
	{
		write(offset, new byte[] { value }, 0, 1);
	}

	/**
	 * A stream over the bytes held, from the first; it sees later writes.
	 */
	public InputStream getInputStream()
	{
		return new InputStream()
		{
			private long position;

			@Override
			public int read() throws IOException
			{
				byte[] one = new byte[1];
				return (read(one, 0, 1) == -1) ? -1 : (one[0] & 0xFF);
			}

			@Override
			public int read(byte[] data, int offset, int length) throws IOException
			{
				if (length == 0)
					return 0;
				try
				{
					int count = readBytes(position, data, offset, length);
					if (count == 0)
						return -1;
					position += count;
					return count;
				}
				catch (DriverException e)
				{
					throw new IOException(e.getMessage(), e);
				}
			}

			@Override
			public long skip(long n)
			{
				long skipped = Math.max(0, Math.min(n, getLength() - position));
				position += skipped;
				return skipped;
			}

			@Override
			public int available()
			{
				return (int) Math.min(Integer.MAX_VALUE, getLength() - position);
			}
		};
	}
}
