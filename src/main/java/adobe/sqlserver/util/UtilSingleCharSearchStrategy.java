/*
 * Scans the source in 4096-char blocks and returns the 0-based offset of the first char equal to
 * pattern[0], or -1 once the source ends without one.
 */
package adobe.sqlserver.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Search for a pattern of one char.
 */
public class UtilSingleCharSearchStrategy extends UtilSearchStrategy
{
	@Override
	protected long find(Reader source, char[] pattern) throws IOException
	{
		char[] buffer = new char[4096];
		// Keeps counting across block refills, so a match at index 3 of the second full block
		// returns 4096 + 3 = 4099.
		long offset = 0;
		for (int count = source.read(buffer); count != -1; count = source.read(buffer))
		{
			for (int i = 0; i < count; i++, offset++)
			{
				if (buffer[i] == pattern[0])
					return offset;
			}
		}
		return -1;
	}
}
