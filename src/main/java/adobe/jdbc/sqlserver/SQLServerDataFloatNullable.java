/*
 * Reads a nullable floating-point value whose one-byte length prefix selects its form: 0 means SQL
 * NULL, 4 means a float widened into the double field dValue, and any other length is read as an
 * 8-byte double. skipValue and setFromBytes follow the same length rule, and setFromBytes treats a
 * null or empty array as NULL.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.RealValueBase;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataFloatNullable extends RealValueBase implements
	SQLServerData
{
	public SQLServerDataFloatNullable(BaseConnection conn)
	{
		super(conn, 64);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			short len = tds.reader.readUnsignedByte();
			if (len==0)
			{
				isNull = true;
				// Clearing dValue leaves no stale number from an earlier row behind a NULL.
				dValue = 0;
			}
			else
			{
				isNull = false;
				// a 4-byte value is sent as a float
				if (len==4)
				{
					dValue = tds.reader.readFloat();
				}
				else
					dValue = tds.reader.readDouble();
			}
		}
		catch (DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}

	}

	@Override
	public void skipValue(TdsReader tds) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			short len = reader.readUnsignedByte();
			// Skipping exactly len bytes keeps the reader on the next column whether the value is
			// 4 or 8 bytes wide.
			if (len != 0)
				reader.skip(len);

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
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{

		int len = barray == null ? 0 : barray.length; 
		if (len == 0)
		{
			isNull = true;
			dValue = 0;
		}
		else
		{
			isNull = false;
			// For example, a 4-byte array is decoded as float bits and widened to double, while an
			// 8-byte array is decoded as double bits.
			if (len == 4)
			{
				dValue = Float.intBitsToFloat(decodeInt(barray));
			}
			else
				dValue = Double.longBitsToDouble(decodeLong(barray));

		}	
	}
}
