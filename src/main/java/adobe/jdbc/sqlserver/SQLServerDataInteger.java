/*
 * Holds a non-nullable 4-byte integer column value: readValue and readVariantData fill intValue
 * with an int from the TDS reader, skipValue passes over the same four bytes, and setFromBytes
 * decodes intValue from a byte array. The value never reports NULL, and reader failures are
 * rethrown as SQLException through the connection's exception wrapper.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BaseNumericData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public final class SQLServerDataInteger extends BaseNumericData implements
	SQLServerData
{
	public SQLServerDataInteger(BaseConnection theConn)
	{
		super(theConn, 51);
	}

	@Override
	public int getInt(BaseExceptions errHandler) throws SQLException
	{
		return intValue;
	}
	
	@Override
	public boolean isNull()
	{
		return false;
	}

	@Override
    public void readValue(TdsReader tds) throws SQLException
	{
		try
		{
			intValue = tds.reader.readInt();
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
			// Four bytes, matching readValue, so the reader stays aligned on the next column.
			tds.reader.skip(4);
		}
		catch(DriverException err)
		{
			throw connection.getExceptions().wrapException(err);
		}
	}

	@Override
	public void readVariantData(TdsReader tds, int extLengthRead) throws SQLException
	{
		readValue(tds);
	}

	@Override
	public void setFromBytes(TdsReader tds, byte[] barray) throws SQLException
	{
		intValue = decodeInt(barray);
	}
}
