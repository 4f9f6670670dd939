package adobe.sqlserver.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records an exception that its catcher does not pass on.
 */
public class ExceptionLogger
{
	private static final Logger logger = Logger.getLogger("adobe.sqlserver.util");

	public static void log(Exception e)
	{
		logger.log(Level.WARNING, e.toString(), e);
	}
}
