/*
 * Holds a nullable small money value read as a one-byte length prefix plus that many raw bytes,
 * where a zero length means NULL. readValue and skipValue consume the same framing, and copy
 * clones the buffer only for non-null values. setFromBytes takes four bytes from offset 4 of any
 * non-empty array. readVariantData always throws an HY000 SQLException.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/// Nullable SmallMoney handler.
//
public class SQLServerDataSmallMoneyNullable extends SQLServerDataAbstractSmallMoney implements SQLServerData
{
	public SQLServerDataSmallMoneyNullable(BaseConnection con)
	{
		super(con, 66 );
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		SQLServerByteOrderedDataReader r = tr.reader;
		try
		{
			short len = r.readUnsignedByte();

			if (len != 0)
			{
				// The length byte alone sizes the read, so data must have room for len bytes.
				r.readBytes(data, 0, len);
				dataLength = len;
				isNull = false;
			}
			else
			{
				// Previous data and dataLength stay; only isNull is set.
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
		SQLServerDataSmallMoneyNullable tmp = new SQLServerDataSmallMoneyNullable(connection);
		// A NULL copy leaves tmp's buffer and dataLength at the values its constructor gave them.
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
		// Any non-empty array is accepted, but bytes 4 to 7 are read, so an array of fewer than
		// eight bytes makes arraycopy throw.
		if (null != b && b.length != 0)
		{
			System.arraycopy(b, 4, data, 0, 4);
			dataLength = 4;
			isNull = false;
		}
		else
		{
			isNull = true;
		}
    }
}
