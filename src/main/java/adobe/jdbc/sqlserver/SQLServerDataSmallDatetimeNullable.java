/*
 * Holds a nullable small date-time value whose wire form is a one-byte length prefix followed by
 * that many bytes, where a zero length means SQL NULL. readValue and skipValue both consume the
 * prefix first, so each value must go through exactly one of them to keep the stream aligned. copy
 * clones the buffer only for non-null values, and setFromBytes treats a null or empty array as
 * NULL.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/// Nullable small DateTime handler.
//
public class SQLServerDataSmallDatetimeNullable extends SQLServerDataAbstractSmallDatetime implements SQLServerData
{
	public SQLServerDataSmallDatetimeNullable(BaseConnection con)
	{
		super(con, 165);
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader r = tr.reader;
			short len = r.readUnsignedByte();
			// For a prefix of 4, the next four bytes land in data and dataLength becomes 4; for
			// zero, no value bytes follow the prefix.
			if (len != 0)
			{
				r.readBytes(data, 0, len);
				dataLength = len;
				isNull = false;
			}
			else
			{
				// data and dataLength keep the previous row's contents; only this flag marks the
				// value as null.
				isNull = true;
			}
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
			SQLServerByteOrderedDataReader r = tr.reader;
			short len = r.readUnsignedByte();
			if (len != 0)
			{
				r.skip(len);
			}
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}
	
	@Override
	public BaseData copy() throws SQLException
	{
		SQLServerDataSmallDatetimeNullable tmp = new SQLServerDataSmallDatetimeNullable(connection);
		if (isNull)
		{
			tmp.isNull = true;
		}
		else
		{
			tmp.isNull = false;
			tmp.dataLength = dataLength;
			System.arraycopy(data, 0, tmp.data, 0, dataLength);
		}

		return tmp;
	}

	@Override
	public void readVariantData(TdsReader tr, int vlen) throws SQLException
	{
		// A nullable type should never be wrapped in a sql_variant
		throw new SQLException(
			"It is a development-time error to call 'readVariantData' on this BaseData object." , 
			"HY000" );
	}

	@Override
	public void setFromBytes(TdsReader tr, byte b[]) throws SQLException
	{
		int len = 0;
		if (null != b && (len = b.length) != 0)
		{
			// The whole array is copied, so arraycopy throws if it is longer than the data buffer
			// set up by the superclass.
			System.arraycopy(b, 0, data, 0, len);
			dataLength = len;
			isNull = false;
		}
		else
		{
			isNull = true;
		}
	}
}
