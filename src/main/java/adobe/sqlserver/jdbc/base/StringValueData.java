package adobe.sqlserver.jdbc.base;

/**
 * A string value of the driver's string type (code 10), bound to its connection by setConnection.
 */
public class StringValueData extends CharData
{
	public StringValueData()
	{
		super(null, 10, 0);
	}
}
