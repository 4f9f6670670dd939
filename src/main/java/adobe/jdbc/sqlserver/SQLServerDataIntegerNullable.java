/*
 * Reads a nullable integer whose one-byte length prefix chooses the width: 0 is NULL, 1 an
 * unsigned byte, 2 a signed short and any other length a 4-byte int, all stored in intValue.
 * skipValue passes over the same prefix and payload, and setFromBytes applies the same width rule
 * to an array's length, treating null or empty as NULL.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseNumericData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public final class SQLServerDataIntegerNullable extends BaseNumericData
	implements SQLServerData
{
	public SQLServerDataIntegerNullable(BaseConnection theConn)
	{
		super(theConn, 52);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			short len = reader.readUnsignedByte();
			if (len == 0)
			{
				isNull = true;
				intValue = 0;
			}
			else
			{
				isNull = false;
				// For example, a length of 1 followed by byte 0xFF gives 255, while a length of 2
				// holding a short of -1 gives -1, because only the one-byte form is read unsigned.
				if (len == 1)
					intValue = reader.readUnsignedByte();
				else if (len == 2)
					intValue = reader.readShort();
				else
					intValue = reader.readInt();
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
			intValue = 0;
		}
		else
		{
			isNull = false;
			if (len == 1)
				intValue = decodeByte(barray);
			else if (len == 2)
				intValue = decodeShort(barray);
			else
				intValue = decodeInt(barray);
		}
	}
}
