package adobe.sqlserver.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Finds a pattern in chars read in order from a source.
 */
public abstract class UtilSearchStrategy
{
	/**
	 * Returns the 1-based position of the first occurrence of pattern that starts at or after
	 * start in the chars of source, read from the first, or -1 when there is none.
	 */
	public long search(Reader source, char[] pattern, int start) throws DriverException
	{
		try
		{
			long skipped = 0;
			while (skipped < start - 1)
			{
				long count = source.skip(start - 1 - skipped);
				if (count <= 0)
				{
					if (source.read() == -1)
						return -1;
					count = 1;
				}
				skipped += count;
			}
			long found = find(source, pattern);
			return (found == -1) ? -1 : found + start;
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
	}

	/**
	 * Returns the 0-based offset, counted from the first char read, of the first occurrence of
	 * pattern, or -1.
	 */
	protected abstract long find(Reader source, char[] pattern) throws IOException;
}
