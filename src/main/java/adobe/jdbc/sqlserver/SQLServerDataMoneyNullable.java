/*
 * Reads a nullable money value whose one-byte length prefix gives how many raw bytes follow into
 * the inherited data array, with 0 meaning NULL. length records that byte count, and copy moves
 * only that many bytes. skipValue follows the same prefix rule, and setFromBytes takes an array's
 * length the same way, treating null or empty as NULL.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataMoneyNullable extends SQLServerDataAbstractMoney
	implements SQLServerData
{
	public SQLServerDataMoneyNullable(BaseConnection conn)
	{
		super(conn, 68);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		SQLServerByteOrderedDataReader reader = tds.reader;
		try
		{
			short len = reader.readUnsignedByte();
			if (len != 0)
			{
				// For example, a prefix of 4 reads four bytes and sets length to 4, while a prefix
				// of 8 reads eight.
				reader.readBytes(data, 0, len);
				length = len;
				isNull = false;
			}
			else
				isNull = true;
		}
		catch(DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void readVariantData(TdsReader tds, int extLengthRead)
		throws SQLException
	{
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
			"HY000");
	}

	@Override
	public void skipValue(TdsReader tds) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			short len = reader.readUnsignedByte();
			if (len != 0)
				reader.skip(len);

		}
		catch(DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public BaseData copy()
		throws SQLException
	{
		SQLServerDataMoneyNullable copy = new SQLServerDataMoneyNullable(connection);
		// A NULL source copies only the flag, leaving the new object's data untouched.
		if (isNull)
			copy.isNull = true;
		else
		{
			copy.isNull = false;
			copy.length = length;
			System.arraycopy(data, 0, copy.data, 0, length);
		}
		return copy;
	}

	@Override
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{
		int len = barray == null ? 0 : barray.length; 
		if (len == 0)
			isNull = true;
		else
		{
			// The whole array is copied, so its length must fit inside data.
			System.arraycopy(barray, 0, data, 0, len);
			length = len;
			isNull = false;
		}
	}
}
