package adobe.sqlserver.util;

/**
 * Debug checks. They are active only when Java assertions are enabled for this class (-ea).
 */
public class UtilDebug
{
	/**
	 * Fails with an AssertionError carrying message when condition is false.
	 */
	public static void check(String message, boolean condition)
	{
		assert condition : message;
	}
}
