/*
 * Holds a non-nullable two-byte integer column. readValue reads a signed short from the TDS reader
 * into the inherited intValue, and skipValue advances two bytes. setFromBytes decodes the same
 * value from an array through decodeShort. getInt returns intValue directly, and isNull always
 * reports false because this type has no null form.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BaseNumericData;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/// SmallInt handler.
//
public class SQLServerDataSmallInt extends BaseNumericData implements SQLServerData
{
	
	public SQLServerDataSmallInt(BaseConnection conn)
	{
		super(conn, 57);
	}

	@Override
	public void readValue(TdsReader tr) throws SQLException
	{
		try
		{
			// readShort yields a signed value, so intValue ranges from -32768 to 32767.
			intValue = tr.reader.readShort();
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
			tr.reader.skip(2);  // 2 is the ComSmallInt length in bytes.
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}		
	}

	@Override
	public int getInt(BaseExceptions e) throws SQLException
	{
		return intValue;
	}

	@Override
	public void readVariantData(TdsReader tr, int vlen) throws SQLException
	{
	    // Just read it on in
	    readValue(tr);
	}

	@Override
	public boolean isNull()
	{
	    return false;
	}

	@Override
	public void setFromBytes(TdsReader tr, byte buf[]) throws SQLException
	{
	    intValue = decodeShort(buf);
	}
}
