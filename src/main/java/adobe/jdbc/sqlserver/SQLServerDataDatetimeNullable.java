package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;

import java.sql.SQLException;

/**
 * Nullable datetime column (DATETIMN): a one-byte length of 0 (null), 4 (smalldatetime) or 8
 * (datetime) precedes the value, read as SQLServerDataSmallDatetimeNullable reads it.
 */
public class SQLServerDataDatetimeNullable extends SQLServerDataSmallDatetimeNullable
{
	public SQLServerDataDatetimeNullable(BaseConnection con)
	{
		super(con);
		sqlType = 158;
	}

	@Override
	public BaseData copy() throws SQLException
	{
		SQLServerDataDatetimeNullable tmp = new SQLServerDataDatetimeNullable(connection);
		tmp.sqlType = sqlType;
		tmp.populate(this);
		return tmp;
	}

	/**
	 * The 8 bytes of a datetime (type code 102) or the 4 of a smalldatetime (103).
	 */
	@Override
	public void setBinary(byte[] value, int type) throws SQLException
	{
		if (value == null)
		{
			setNullValue();
			return;
		}
		dataLength = Math.min(value.length, 8);
		System.arraycopy(value, 0, data, 0, dataLength);
		isNull = false;
		dirty = false;
		rawValues = null;
	}
}
