package adobe.sqlserver.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The chars of a Reader as bytes, two a char, high byte first. BufferInputStream turns them back
 * into chars.
 */
public class ReaderInputStream extends InputStream
{
	private final Reader reader;
	/**
	 * The low byte of a char whose high byte was already returned, or -1.
	 */
	private int pendingLow = -1;

	public ReaderInputStream(Reader reader)
	{
		this.reader = reader;
	}

	@Override
	public int read() throws IOException
	{
		if (pendingLow != -1)
		{
			int low = pendingLow;
			pendingLow = -1;
			return low;
		}
		int c = reader.read();
		if (c == -1)
			return -1;
		pendingLow = c & 0xFF;
		return (c >> 8) & 0xFF;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException
	{
		if (length == 0)
			return 0;
		int count = 0;
		if (pendingLow != -1)
		{
			bytes[offset + count++] = (byte) pendingLow;
			pendingLow = -1;
		}
		char[] chars = new char[(length - count + 1) / 2];
		int read = (chars.length == 0) ? 0 : reader.read(chars, 0, chars.length);
		for (int i = 0; i < read; i++)
		{
			bytes[offset + count++] = (byte) (chars[i] >> 8);
			if (count < length)
				bytes[offset + count++] = (byte) chars[i];
			else
				pendingLow = chars[i] & 0xFF;
		}
		return (count == 0 && read == -1) ? -1 : count;
	}

	@Override
	public void close() throws IOException
	{
		reader.close();
	}
}
