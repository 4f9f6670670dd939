package adobe.sqlserver.jdbc.base;

/**
 * The decimal strings of the small integers, made once: positiveStrings[n] is "n" for 0..7000,
 * negativeStrings[n] is "-n" for 1..1000 (index 0 holds "0").
 */
public final class StringCache
{
	public static final String[] positiveStrings = new String[7001];
	public static final String[] negativeStrings = new String[1001];

	static
	{
		for (int i = 0; i < positiveStrings.length; i++)
			positiveStrings[i] = Integer.toString(i);
		negativeStrings[0] = "0";
		for (int i = 1; i < negativeStrings.length; i++)
			negativeStrings[i] = Integer.toString(-i);
	}

	private StringCache()
	{
	}
}
