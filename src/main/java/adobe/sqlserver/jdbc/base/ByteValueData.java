package adobe.sqlserver.jdbc.base;

/**
 * A signed byte value, as ByteData.copy makes it; its type code is java.sql.Types.TINYINT (-6).
 */
public class ByteValueData extends ByteData
{
	public ByteValueData(BaseConnection connection)
	{
		super(connection, -6);
	}
}
