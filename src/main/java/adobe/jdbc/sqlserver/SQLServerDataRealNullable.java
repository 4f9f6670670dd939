/*
 * Reads a nullable real whose one-byte length prefix is 0 for NULL and otherwise precedes a 4-byte
 * float stored in fValue. skipValue follows the prefix, setFromBytes treats a null or empty array
 * as NULL and decodes any other array as the int bits of a float, and readVariantData is refused.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.FloatValueBase;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public class SQLServerDataRealNullable extends FloatValueBase implements
	SQLServerData
{
	public SQLServerDataRealNullable(BaseConnection conn)
	{
		super(conn, 62);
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
				// fValue is zeroed so a NULL row carries no number from an earlier row.
				fValue = 0;
			}
			else
			{
				isNull = false;
				// Any non-zero prefix leads to a 4-byte float read.
				fValue = tds.reader.readFloat();
			}
		}
		catch (DriverException err)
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
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{
		int len = barray == null ? 0 : barray.length; 
		if (len == 0)
		{
			isNull = true;
			fValue = 0;
		}
		else
		{
			isNull = false;
			fValue = Float.intBitsToFloat(decodeInt(barray));
		}
	}
}
