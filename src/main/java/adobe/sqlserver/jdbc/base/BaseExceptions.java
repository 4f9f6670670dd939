package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;
import java.util.MissingResourceException;

/**
 * Builds SQLExceptions from message numbers. An exception takes its text from the messages, its
 * SQLState from the caller or else from the message, and the message number as its error code;
 * a server error or info keeps the server's own number instead.
 */
public class BaseExceptions
{
	BaseMessages messages;
	/**
	 * While a connection is being opened, an exception without an SQLState of its own from the
	 * caller gets 08001.
	 */
	private boolean connecting;

	/**
	 * For creation by class name; init or initFromMessages must follow.
	 */
	public BaseExceptions()
	{
	}

	public BaseExceptions(String bundleName) throws SQLException
	{
		init(bundleName);
	}

	public BaseExceptions(BaseMessages messages, boolean makeDefault)
	{
		initFromMessages(messages, makeDefault);
	}

	/**
	 * Loads the messages from the properties bundle bundleName.
	 */
	public void init(String bundleName) throws SQLException
	{
		try
		{
			messages = new BaseMessages(bundleName);
		}
		catch (MissingResourceException e)
		{
			throw new SQLException(e.getMessage(), "HY000", 0, e);
		}
	}

	/**
	 * Uses messages, and with makeDefault also makes them the messages of BaseMessages.getInstance.
	 */
	public void initFromMessages(BaseMessages messages, boolean makeDefault)
	{
		this.messages = messages;
		if (makeDefault)
		{
			synchronized (BaseMessages.class)
			{
				BaseMessages.defaultMessages = messages;
				// DateTimeValue has no exceptions at hand: text that does not parse as a date or time
				// fails with this text (its SQLState HY000 is DateTimeValue's own)
				DateTimeValue.parseErrorMessage = messages.formatMessage(6024, null);
			}
		}
	}

	public void setConnecting(boolean connecting)
	{
		this.connecting = connecting;
	}

	public SQLException createException(int number)
	{
		return create(number, null, null, number, false);
	}

	public SQLException createException(int number, String sqlState)
	{
		return create(number, null, sqlState, number, false);
	}

	public SQLException createException(int number, String[] args)
	{
		return create(number, args, null, number, false);
	}

	public SQLException createException(int number, String[] args, String sqlState)
	{
		return create(number, args, sqlState, number, false);
	}

	/**
	 * Returns e itself when it is an SQLException. A DriverException keeps its number and
	 * arguments; any other exception becomes message 6001 with its text.
	 */
	public SQLException wrapException(Exception e)
	{
		return wrapException(e, null);
	}

	public SQLException wrapException(Exception e, String sqlState)
	{
		if (e instanceof SQLException)
			return (SQLException) e;
		SQLException result;
		if (e instanceof DriverException)
		{
			DriverException de = (DriverException) e;
			if (sqlState == null && de.isFatal())
				sqlState = "08S01";
			result = create(de.getNumber(), de.getArgs(), sqlState, de.getNumber(), false);
		}
		else
		{
			String text = (e.getMessage() != null) ? e.getMessage() : e.toString();
			result = create(6001, new String[] { text }, sqlState, 6001, false);
		}
		result.initCause(e);
		return result;
	}

	public SQLException chain(SQLException head, int position, int number)
	{
		return chain(head, position, number, null, null);
	}

	public SQLException chain(SQLException head, int position, int number, String[] args)
	{
		return chain(head, position, number, args, null);
	}

	public SQLException chain(SQLException head, int position, int number, String sqlState)
	{
		return chain(head, position, number, null, sqlState);
	}

	public SQLException chain(SQLException head, int position, int number, String[] args, String sqlState)
	{
		return link(head, position, create(number, args, sqlState, number, false));
	}

	/**
	 * Chains a server error or info: vendorCode is the server's number and the text is marked as
	 * the server's.
	 */
	public SQLException chain(SQLException head, int position, int number, String[] args, String sqlState, int vendorCode)
	{
		return link(head, position, create(number, args, sqlState, vendorCode, true));
	}

	/**
	 * Position 0 puts the new exception first, with head chained after it; any other position
	 * chains it after the last exception of head. Returns the first exception of the chain.
	 */
	private SQLException link(SQLException head, int position, SQLException added)
	{
		if (head == null)
			return added;
		if (position == 0)
		{
			added.setNextException(head);
			return added;
		}
		head.setNextException(added);
		return head;
	}

	private SQLException create(int number, String[] args, String sqlState, int vendorCode, boolean fromServer)
	{
		if (sqlState == null)
			sqlState = connecting ? "08001" : messages.getSqlState(number);
		return new SQLException(messages.formatMessage(number, args, fromServer), sqlState, vendorCode);
	}
}
