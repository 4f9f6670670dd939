package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseConnection;

/**
 * A binary(n) column: on the wire the same two-byte length and bytes as varbinary, the value
 * already padded by the server.
 */
public class SQLServerDataBinary extends SQLServerDataVarBinary
{
	public SQLServerDataBinary(BaseConnection conn, int maxLength)
	{
		super(conn, maxLength);
		sqlType = 163;
	}
}
