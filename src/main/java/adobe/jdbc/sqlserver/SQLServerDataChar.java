package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.TypeInfo;
import adobe.sqlserver.util.CharsetCodec;

/**
 * A char(n) column: on the wire the same two-byte byte length and bytes of the column's code page
 * as varchar, the value already padded with blanks by the server.
 */
public class SQLServerDataChar extends SQLServerDataVarChar
{
	SQLServerDataChar(BaseConnection conn, TypeInfo typeInfo)
	{
		super(conn, typeInfo);
		sqlType = 54;
	}

	public SQLServerDataChar(BaseConnection conn, int size, CharsetCodec codec)
	{
		super(conn, size, codec);
		sqlType = 54;
	}
}
