package adobe.sqlserver.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Knuth-Morris-Pratt search: each char of the source is read once, whatever the pattern.
 */
public class UtilPatternSearchStrategy extends UtilSearchStrategy
{
	@Override
	protected long find(Reader source, char[] pattern) throws IOException
	{
		if (pattern.length == 0)
			return 0;
		// fallback[i]: the length of the longest proper prefix of pattern[0..i] that is also its
		// suffix, where matching resumes after a mismatch.
		int[] fallback = new int[pattern.length];
		for (int i = 1, k = 0; i < pattern.length; i++)
		{
			while (k > 0 && pattern[i] != pattern[k])
				k = fallback[k - 1];
			if (pattern[i] == pattern[k])
				k++;
			fallback[i] = k;
		}
		char[] buffer = new char[4096];
		long offset = 0;
		int matched = 0;
		for (int count = source.read(buffer); count != -1; count = source.read(buffer))
		{
			for (int i = 0; i < count; i++, offset++)
			{
				while (matched > 0 && buffer[i] != pattern[matched])
					matched = fallback[matched - 1];
				if (buffer[i] == pattern[matched])
					matched++;
				if (matched == pattern.length)
					return offset - pattern.length + 1;
			}
		}
		return -1;
	}
}
