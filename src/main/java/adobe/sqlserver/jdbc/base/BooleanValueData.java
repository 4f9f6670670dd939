package adobe.sqlserver.jdbc.base;

/**
 * A boolean value of the driver's boolean type (code 9), as BooleanData.copy makes it.
 */
public class BooleanValueData extends BooleanData
{
	public BooleanValueData(BaseConnection connection)
	{
		super(connection, 9);
	}
}
