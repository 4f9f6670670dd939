/*
 * Holds a nullable integer whose wire form is a one-byte length followed by one or two value
 * bytes, where a zero length means NULL. readValue chooses an unsigned-byte or a signed-short read
 * from that length, and skipValue jumps over the value bytes. setFromBytes makes the same choice
 * from the array length. Every NULL path also sets intValue to 0.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseNumericData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/// Nullable SmallInt handler.
//
public class SQLServerDataSmallIntNullable extends BaseNumericData implements SQLServerData
{
	public SQLServerDataSmallIntNullable(BaseConnection con)
	{
		super(con, 58);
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
				// Zeroing intValue means no earlier row's number stays in it while the value is
				// NULL.
				intValue = 0;
			}
			else
			{
				isNull = false;
				if (len == 1)
				{
				    // A one-byte payload is read unsigned, so byte 0xFF gives 255, not -1.
				    intValue = r.readUnsignedByte();						
				}
				else
				{
				    // Assume it's 2
				    intValue = r.readShort();
				}	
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
	public void setFromBytes(TdsReader tr, byte buf[]) throws SQLException
	{
		int len = 0;
		// A null or empty array stands for SQL NULL, and any length other than 1 is decoded as a
		// short.
		if (null != buf && (len = buf.length) != 0)
		{
			isNull = false;
			if (len == 1)
			{
				intValue = decodeByte(buf);
			}
			else
			{
				intValue = decodeShort(buf);
			}
		}
		else
		{
			isNull = true;
			intValue = 0;
	    }
	}
}
