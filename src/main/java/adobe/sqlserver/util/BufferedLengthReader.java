package adobe.sqlserver.util;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A buffered Reader over a value of known length, whose buffer is no larger than the value.
 */
public class BufferedLengthReader extends BufferedReader
{
	private static final int MAX_BUFFER = 8192;

	public BufferedLengthReader(Reader reader, long length)
	{
		super(reader, (int) Math.max(1, Math.min(length, MAX_BUFFER)));
	}
}
