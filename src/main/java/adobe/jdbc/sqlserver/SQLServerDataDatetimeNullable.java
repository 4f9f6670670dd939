package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/**
 * Nullable datetime column (DATETIMN): a one-byte length of 0 (null), 4 (smalldatetime) or 8
 * (datetime) precedes the value.
 */
public class SQLServerDataDatetimeNullable extends SQLServerDataDatetime
{
	public SQLServerDataDatetimeNullable(BaseConnection con)
	{
		super(con, 158);
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader r = tr.reader;
			short len = r.readUnsignedByte();
			if (len != 0)
			{
				r.readBytes(data, 0, len);
				dataLength = len;
				isNull = false;
			}
			else
				isNull = true;
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public void skipValue(TdsReader tr) throws SQLException
	{
		try
		{
			short len = tr.reader.readUnsignedByte();
			if (len != 0)
				tr.reader.skip(len);
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	@Override
	public void readVariantData(TdsReader tr, int vlen) throws SQLException
	{
		// A nullable type should never be wrapped in a sql_variant
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
			"HY000");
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
