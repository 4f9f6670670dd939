package adobe.sqlserver.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads back as chars the bytes of a stream that holds two bytes a char, high byte first, as
 * ReaderInputStream writes them.
 */
public class BufferInputStream extends Reader
{
	private final InputStream stream;
	private byte[] bytes = new byte[0];

	public BufferInputStream(InputStream stream)
	{
		this.stream = stream;
	}

	@Override
	public int read(char[] chars, int offset, int length) throws IOException
	{
		if (length == 0)
			return 0;
		if (bytes.length < length * 2)
			bytes = new byte[length * 2];
		int count = stream.read(bytes, 0, length * 2);
		if (count == -1)
			return -1;
		if (count % 2 != 0)
		{
			int low = stream.read();
			if (low == -1)
				throw new IOException(new DriverException(1001, true).getMessage());
			bytes[count++] = (byte) low;
		}
		for (int i = 0; i < count / 2; i++)
			chars[offset + i] = (char) (((bytes[2 * i] & 0xFF) << 8) | (bytes[2 * i + 1] & 0xFF));
		return count / 2;
	}

	@Override
	public void close() throws IOException
	{
		stream.close();
	}
}
