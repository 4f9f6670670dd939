package adobe.sqlserver.util;

import adobe.sqlserver.jdbc.base.BaseMessages;

/**
 * A failure below the JDBC layer, identified by a message number. BaseExceptions turns it into an
 * SQLException with the same number, text and arguments.
 */
public class DriverException extends Exception
{
	private final int number;
	private final String[] args;
	/**
	 * Set when the failure leaves the connection unusable, such as the end of the server's
	 * stream; such an exception becomes an SQLException with SQLState 08S01.
	 */
	private final boolean fatal;

	public DriverException(int number)
	{
		this(number, null, false);
	}

	/**
	 * @param arg the text put in the message in place of {0}
	 */
	public DriverException(int number, String arg)
	{
		this(number, new String[] { arg }, false);
	}

	public DriverException(int number, boolean fatal)
	{
		this(number, null, fatal);
	}

	private DriverException(int number, String[] args, boolean fatal)
	{
		this.number = number;
		this.args = args;
		this.fatal = fatal;
	}

	public int getNumber()
	{
		return number;
	}

	public String[] getArgs()
	{
		return args;
	}

	public boolean isFatal()
	{
		return fatal;
	}

	@Override
	public String getMessage()
	{
		return BaseMessages.getInstance().formatMessage(number, args);
	}
}
