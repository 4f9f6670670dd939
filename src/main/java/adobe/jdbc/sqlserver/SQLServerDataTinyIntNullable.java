/*
 * Holds a nullable one-byte integer whose wire form is a one-byte length followed by the value
 * byte, where a zero length means NULL. readValue and skipValue consume that framing, and
 * setFromBytes treats a null or empty array as NULL. Every NULL path sets intValue to 0, and
 * readVariantData always throws an HY000 SQLException.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseNumericData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/// Nullable TinyInt handler.
//
public class SQLServerDataTinyIntNullable extends BaseNumericData implements SQLServerData
{
	public SQLServerDataTinyIntNullable(BaseConnection con)
	{
		super(con, 56);
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader r = tr.reader;
			short len = r.readUnsignedByte();
			if (len == 0)
			{
				isNull = true;
				// Resetting intValue to 0 leaves no earlier row's number in it.
				intValue = 0;
			}
			else
			{
				isNull = false;
				// The value byte is read unsigned, giving a value from 0 to 255.
				intValue = r.readUnsignedByte();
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
		// A null or empty array means NULL; otherwise decodeByte reads the value from the array.
		if (null != b && b.length != 0)
		{
			isNull = false;
			intValue = decodeByte(b);
		}
		else
		{
			isNull = true;
			intValue = 0;
	    }
	}
}
