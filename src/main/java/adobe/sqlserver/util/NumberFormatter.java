package adobe.sqlserver.util;

/**
 * Writes numbers into char arrays without creating strings.
 */
public class NumberFormatter
{
	/**
	 * Writes value as decimal digits at pos, left-padded with zeros to width digits (more when
	 * the value needs them), and returns the position after the last digit. For example, value 7
	 * with width 3 writes "007".
	 */
	public static int appendPadded(char[] chars, int pos, int value, int width)
	{
		int digits = 1;
		for (int v = value / 10; v != 0; v /= 10)
			digits++;
		if (digits < width)
			digits = width;
		int end = pos + digits;
		for (int i = end - 1; i >= pos; i--)
		{
			chars[i] = (char) ('0' + value % 10);
			value /= 10;
		}
		return end;
	}
}
