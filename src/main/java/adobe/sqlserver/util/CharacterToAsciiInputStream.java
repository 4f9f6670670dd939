package adobe.sqlserver.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The chars of a Reader as an ASCII stream, one byte a char; a char outside ASCII becomes '?'.
 */
public class CharacterToAsciiInputStream extends InputStream
{
	private final Reader reader;
	private char[] chars = new char[0];

	public CharacterToAsciiInputStream(Reader reader)
	{
		this.reader = reader;
	}

	@Override
	public int read() throws IOException
	{
		int c = reader.read();
		return (c == -1) ? -1 : CharsetUtil.toAscii(c);
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException
	{
		if (length == 0)
			return 0;
		if (chars.length < length)
			chars = new char[length];
		int count = reader.read(chars, 0, length);
		if (count > 0)
			CharsetUtil.copyCharsToBytes(chars, 0, bytes, offset, count);
		return count;
	}

	@Override
	public void close() throws IOException
	{
		reader.close();
	}
}
