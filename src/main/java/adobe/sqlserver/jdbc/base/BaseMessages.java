package adobe.sqlserver.jdbc.base;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts and SQLStates of the driver's numbered messages, read from a properties bundle. Each
 * entry is "number=STATE text", where the text may hold {0}, {1}, ... for the arguments.
 */
public class BaseMessages
{
	/**
	 * The driver's own bundle, src/main/resources/adobe/sqlserver/jdbc/base/messages.properties.
	 */
	static final String DEFAULT_BUNDLE = "adobe.sqlserver.jdbc.base.messages";

	/**
	 * The messages used where no BaseExceptions is at hand, such as for the text of a
	 * DriverException. BaseExceptions replaces it when made with makeDefault set.
	 */
	static BaseMessages defaultMessages;

	private final ResourceBundle bundle;

	public BaseMessages(String bundleName)
	{
		bundle = ResourceBundle.getBundle(bundleName);
	}

	public static synchronized BaseMessages getInstance()
	{
		if (defaultMessages == null)
			defaultMessages = new BaseMessages(DEFAULT_BUNDLE);
		return defaultMessages;
	}

	public String formatMessage(int number, String[] args)
	{
		return formatMessage(number, args, false);
	}

	/**
	 * Returns the text of message number with args put in its placeholders. A message for a
	 * server error or info (one carrying the server's number) is marked "[SQLServer]".
	 */
	public String formatMessage(int number, String[] args, boolean fromServer)
	{
		String entry = getEntry(number);
		String text = (entry == null) ? "Message " + number + ((args == null) ? "" : ": {0}") : entry.substring(6);
		text = MessageFormat.format(text, (Object[]) args);
		return fromServer ? "[SQLServer]" + text : text;
	}

	/**
	 * Returns the SQLState of message number, HY000 for a number the bundle does not hold.
	 */
	public String getSqlState(int number)
	{
		String entry = getEntry(number);
		return (entry == null) ? "HY000" : entry.substring(0, 5);
	}

	private String getEntry(int number)
	{
		try
		{
			return bundle.getString(String.valueOf(number));
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}
}
